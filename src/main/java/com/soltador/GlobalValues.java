package com.soltador;

/**
 * Values of the last edited report and machine, shared between the screens of the app.
 */
public final class GlobalValues {

    /**
     * Static and unsynchronized: every screen reads and writes these same values.
     */
    public static String companyName;
    public static String operatorName;
    public static String tksa11_machine_id;
    public static String report_notes;
    /** The uuid of the machine shown in the machine details. */
    public static String MachineUUID;

    private GlobalValues() {
    }
}
