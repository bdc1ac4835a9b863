package com.soltador.tksa11.persistence.migrations;

import com.soltador.persistence.contract.CommonMeasurementDetailsContract.MeasurementDetails;
import com.soltador.tksa11.persistence.contracts.Tksa11DetailsContract;

/** Version 12: the report's deletion time. */
public class AddDeletedAtToDetails extends AddColumnMigration {
    public AddDeletedAtToDetails() {
        super(Tksa11DetailsContract.Tksa11Details.TABLE_NAME, MeasurementDetails.DELETED_AT, "INTEGER");
    }
}
