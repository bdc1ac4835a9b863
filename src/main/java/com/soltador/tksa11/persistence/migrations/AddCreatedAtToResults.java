package com.soltador.tksa11.persistence.migrations;

import com.soltador.persistence.contract.CommonMeasurementResultContract.MeasurementResult;

/** Version 12: the result's creation time. */
public class AddCreatedAtToResults extends AddColumnMigration {
    public AddCreatedAtToResults() {
        super(MeasurementResult.TABLE_NAME, MeasurementResult.CREATED_AT, "INTEGER");
    }
}
