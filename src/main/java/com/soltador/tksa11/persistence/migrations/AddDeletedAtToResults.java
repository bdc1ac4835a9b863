package com.soltador.tksa11.persistence.migrations;

import com.soltador.persistence.contract.CommonMeasurementResultContract.MeasurementResult;

/** Version 12: the result's deletion time. */
public class AddDeletedAtToResults extends AddColumnMigration {
    public AddDeletedAtToResults() {
        super(MeasurementResult.TABLE_NAME, MeasurementResult.DELETED_AT, "INTEGER");
    }
}
