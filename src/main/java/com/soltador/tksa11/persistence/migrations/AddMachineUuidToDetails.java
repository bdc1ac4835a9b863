package com.soltador.tksa11.persistence.migrations;

import com.soltador.persistence.contract.CommonMeasurementDetailsContract.MeasurementDetails;
import com.soltador.tksa11.persistence.contracts.Tksa11DetailsContract;

/** Version 12: the report machine's uuid. */
public class AddMachineUuidToDetails extends AddColumnMigration {
    public AddMachineUuidToDetails() {
        super(Tksa11DetailsContract.Tksa11Details.TABLE_NAME, MeasurementDetails.MACHINE_UUID, "TEXT");
    }
}
