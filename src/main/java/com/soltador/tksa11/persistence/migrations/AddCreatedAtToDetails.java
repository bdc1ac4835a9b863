package com.soltador.tksa11.persistence.migrations;

import com.soltador.persistence.contract.CommonMeasurementDetailsContract.MeasurementDetails;
import com.soltador.tksa11.persistence.contracts.Tksa11DetailsContract;

/** Version 12: the report's creation time. */
public class AddCreatedAtToDetails extends AddColumnMigration {
    public AddCreatedAtToDetails() {
        super(Tksa11DetailsContract.Tksa11Details.TABLE_NAME, MeasurementDetails.CREATED_AT, "INTEGER");
    }
}
