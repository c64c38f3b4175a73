package com.vellatia.wifipoint.common.stats;

import com.vellatia.wifipoint.common.analytics.AnalyticsReporter;

/**
 * The recommendation dialogs' name for the app's analytics.
 */
public class StatEvents extends AnalyticsReporter {
}
