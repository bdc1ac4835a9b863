/*
 * Holds one tolerance row: a speed label kept as text, an angular tolerance, and an offset
 * tolerance stored twice, once metric and once imperial, so a view can pick either without
 * converting. It has plain getters and setters with no validation.
 */
package com.soltador.tksa11.model;

public class ModelTolerancesLevels {

    private String rpm;
    private double angular;
    private double offset_metric;
    private double offset_imperial;

    public ModelTolerancesLevels(String rpm, double angular, double offset_metric, double offset_imperial) {
        this.rpm = rpm;
        this.angular = angular;
        this.offset_metric = offset_metric;
        this.offset_imperial = offset_imperial;
    }

    public String getRpm() { return rpm; }
    public void setRpm(String speed) { this.rpm = speed; }
    public double getAngular() { return angular; }
    public void setAngular(double angular) { this.angular = angular; }
    public double getOffset_metric() { return offset_metric; }
    public void setOffset_metric(double offset) { this.offset_metric = offset; }
    public double getOffset_imperial() { return offset_imperial; }
    public void setOffset_imperial(double offset) { this.offset_imperial = offset; }
}
