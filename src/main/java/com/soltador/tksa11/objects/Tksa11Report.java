/*
 * A report for this device that keeps its Tksa11Machine in its own field and overrides getMachine
 * and setMachine to read and write that field. The machine travels with the report in three ways.
 * writeToParcel appends it after the base data, and the Parcel constructor reads it back in that
 * order. The Cursor constructor builds it from the same row as the report, and getValues adds its
 * columns to the base ContentValues. A static factory builds a filled sample report.
 */
package com.soltador.tksa11.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.objects.CommonReport;
import com.soltador.objects.Company;
import com.soltador.utilities.ValueFormatter;

import java.util.Date;

public class Tksa11Report extends CommonReport<Tksa11Machine>  {

    public static final Parcelable.Creator<Tksa11Report> CREATOR = new Parcelable.Creator<Tksa11Report>() {
        @Override
        public Tksa11Report createFromParcel(Parcel source) {
            return new Tksa11Report(source);
        }

        @Override
        public Tksa11Report[] newArray(int size) {
            return new Tksa11Report[size];
        }
    };

    /**
     * Backing store for getMachine and setMachine; it may be null, and getValues handles that
     * case.
     */
    private Tksa11Machine machine;

    /**
     * Sets a new company, a new machine, the current date, the unread flag and the system default
     * unit. The machine field is therefore non-null after this constructor.
     */
    public Tksa11Report(){
        setCompany(new Company());
        setMachine(machine = new Tksa11Machine());
        setDate(new Date());
        setUnread(true);
        setDisplayUnit(ValueFormatter.DisplayUnit.SYSTEM_DEFAULT);
    }

    public Tksa11Report(Company company, Tksa11Machine machine) {
        super(company, machine);
    }

    public Tksa11Report(Parcel in) {
        super(in);
        // Must come after super(in). writeToParcel writes the base fields first and the machine
        // last, and reading has to follow the same order.
        machine = in.readParcelable(Tksa11Machine.class.getClassLoader());
    }

    public Tksa11Report(Cursor cursor) {
        super(cursor);
        // The machine's columns come from the same cursor row as the report's own columns.
        setMachine(new Tksa11Machine(cursor));
    }

    /**
     * Builds a sample report with fixed names, serials, IMPERIAL_THOU display, and machine
     * dimensions and tolerances. It writes fake.machine directly, which relies on the no-arg
     * constructor having created that machine.
     */
    public static Tksa11Report setupFakeMeasurementsWithManagedObjectContext() {
        Tksa11Report fake = new Tksa11Report();
        fake.setUnread(false);
        fake.setName("Test 3");
        fake.setNotes("Test notes for third report.");
        fake.setDate(new Date());
        fake.setSerialDeviceUnitS("10075");
        fake.setSerialDeviceUnitM("10076");
        fake.setDisplayUnit(ValueFormatter.DisplayUnit.IMPERIAL_THOU);
        fake.setUsesGap(true);

        fake.setCompany(new Company("Foo company", "Alex"));

        fake.machine.setCouplingDiameter(0.114);
        fake.machine.setLengthSToC(0.1);
        fake.machine.setLengthCToM(0.1);
        fake.machine.setLengthMToF1(0.2);
        fake.machine.setLengthF1ToF2(0.3);
        fake.machine.setAcceptableOffsetTolerance(0.00013);
        fake.machine.setAcceptableAngleTolerance(0.001);
        fake.machine.setExcellentOffsetTolerance(0.00006);
        fake.machine.setExcellentAngleTolerance(0.0006);
        fake.machine.setToleranceRpm("0000-1000");

        return fake;
    }
    @Override
    public Tksa11Machine getMachine() {
        return machine;
    }

    @Override
    public void setMachine(Tksa11Machine machine) {
        this.machine = machine;
    }

    @Override
    public boolean shouldWeModifyDb() {
        // Only a report that has an as-found result is written to the database.
        if(getResultAsFound() != null){
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldWeUseInsert() {
        // An id of 0L selects insert; any other id returns false.
        if (0L == getId()) {
            return true;
        }
        else return false;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base data; the Parcel constructor depends on this order.
        dest.writeParcelable(machine, flags);
    }

    @Override
    public ContentValues getValues() {
        ContentValues cv = super.getValues();

        // When a machine is present, its fields fill the machine columns. getMachine() returns
        // this same field, so the mix of this.machine and getMachine() below reads one object.
        if (this.machine != null) {
            cv.put("softfootcheckperformed", this.machine.isSoftFootCheckPerformed());
            cv.put("acceptableangletolerance", this.machine.getAcceptableAngleTolerance());
            cv.put("acceptableoffsettolerance", this.machine.getAcceptableOffsetTolerance());
            cv.put("couplingdiameter", this.machine.getCouplingDiameter());
            cv.put("excellentangletolerance", this.machine.getExcellentAngleTolerance());
            cv.put("excellentoffsettolerance", this.machine.getExcellentOffsetTolerance());
            cv.put("lengthstoc", this.getMachine().getLengthSToC());
            cv.put("lengthctom", this.getMachine().getLengthCToM());
            cv.put("lengthmtof1", this.getMachine().getLengthMToF1());
            cv.put("lengthf1tof2", this.getMachine().getLengthF1ToF2());
            cv.put("tolerancerpm", this.machine.getToleranceRpm());
            cv.put("machineid", this.machine.getMachineId());
            cv.put("machineUuid", this.machine.getMachineUuid());
            cv.put("photodata", this.machine.getPhotoData());
            cv.put("thermalgrowthverticaloffset", this.machine.getThermalGrowthVerticalOffset());
            cv.put("thermalgrowthhorizontaloffset", this.machine.getThermalGrowthHorizontalOffset());
            cv.put("thermalgrowthverticalangle", this.machine.getThermalGrowthVerticalAngle());
            cv.put("thermalgrowthhorizontalangle", this.machine.getThermalGrowthHorizontalAngle());

        } else {
            // When there is no machine, the same keys are still put, set to null, so the values
            // carry the same column set either way.
            cv.putNull("softfootcheckperformed");
            cv.putNull("acceptableangletolerance");
            cv.putNull("acceptableoffsettolerance");
            cv.putNull("couplingdiameter");
            cv.putNull("excellentangletolerance");
            cv.putNull("excellentoffsettolerance");
            cv.putNull("lengthstoc");
            cv.putNull("lengthctom");
            cv.putNull("lengthmtof1");
            cv.putNull("lengthf1tof2");
            cv.putNull("tolerancerpm");
            cv.putNull("machineid");
            cv.putNull("machineUuid");
            cv.putNull("photodata");
            cv.putNull("thermalgrowthverticaloffset");
            cv.putNull("thermalgrowthhorizontaloffset");
            cv.putNull("thermalgrowthverticalangle");
            cv.putNull("thermalgrowthhorizontalangle");
        }

        return cv;
    }
}
