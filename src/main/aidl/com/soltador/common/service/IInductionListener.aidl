package com.soltador.common.service;

/**
 * Raw values of the two inductive sensors, each with its new-value flag.
 */
interface IInductionListener {
    void onInductionValue(double a, boolean aNew, double b, boolean bNew);
}
