package com.soltador.tksa11.persistence.migrations;

import com.soltador.persistence.contract.CommonMeasurementDetailsContract.MeasurementDetails;
import com.soltador.tksa11.persistence.contracts.Tksa11DetailsContract;

/** Version 13: the report machine's excellent offset tolerance. */
public class AddExcellentOffsetToleranceToDetails extends AddColumnMigration {
    public AddExcellentOffsetToleranceToDetails() {
        super(Tksa11DetailsContract.Tksa11Details.TABLE_NAME, MeasurementDetails.EXCELLENT_OFFSET_TOLERANCE, "REAL");
    }
}
