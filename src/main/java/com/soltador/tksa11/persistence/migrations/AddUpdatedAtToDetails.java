package com.soltador.tksa11.persistence.migrations;

import com.soltador.persistence.contract.CommonMeasurementDetailsContract.MeasurementDetails;
import com.soltador.tksa11.persistence.contracts.Tksa11DetailsContract;

/** Version 12: the report's last update time. */
public class AddUpdatedAtToDetails extends AddColumnMigration {
    public AddUpdatedAtToDetails() {
        super(Tksa11DetailsContract.Tksa11Details.TABLE_NAME, MeasurementDetails.UPDATED_AT, "INTEGER");
    }
}
