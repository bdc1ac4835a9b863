package com.soltador.tksa11.persistence.migrations;

import com.soltador.persistence.contract.CommonMeasurementResultContract.MeasurementResult;

/** Version 12: the result's last update time. */
public class AddUpdatedAtToResults extends AddColumnMigration {
    public AddUpdatedAtToResults() {
        super(MeasurementResult.TABLE_NAME, MeasurementResult.UPDATED_AT, "INTEGER");
    }
}
