package com.soltador.common.analytics;

/**
 * Common type of the apps' analytics helpers. The app's FirebaseAnalyticsHelper keeps a slot for
 * one; no member of it is called.
 */
public class AnalyticsHelper {
}
