/*
 * Checks that each of the three onEvent overloads records one event in TCAgent's EVENTS list, in
 * call order.
 */
package com.vellatia.wifipoint.common.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.tendcloud.tenddata.TCAgent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReporterTest {
    @Test
    public void eventsReachTalkingData() {
        Application app = RuntimeEnvironment.getApplication();
        // EVENTS is static and kept across tests, so it is cleared first to make the exact-list
        // assertion possible.
        TCAgent.EVENTS.clear();
        AnalyticsReporter.onEvent(app, "a");
        AnalyticsReporter.onEvent(app, "b", "label");
        AnalyticsReporter.onEvent(app, "c", "label", Collections.singletonMap("k", "v"));
        // Each recorded entry is the event id, or "id/label" when a label is given. The map in the
        // third call adds nothing to the entry.
        assertEquals(Arrays.asList("a", "b/label", "c/label"), TCAgent.EVENTS);
    }
}
