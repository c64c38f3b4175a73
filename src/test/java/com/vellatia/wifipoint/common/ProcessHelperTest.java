/*
 * Tests how ProcessHelper tells the app's processes apart. It classifies a process name as the
 * main process, the service process (the package name plus ":" and TD_SERVICE_NAME), or unknown.
 * The first test fakes the running process list through the shadow ActivityManager, calls init
 * again so the helper reads the list anew, and then checks both the name and the type it reports.
 * Afterwards it puts the main process back, because the helper keeps its state in static fields
 * that later tests share.
 */
package com.vellatia.wifipoint.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProcessHelperTest {

    @Test
    public void tellsTheMainProcessFromTheServiceProcess() {
        Application app = RuntimeEnvironment.getApplication();
        String main = app.getPackageName();
        // The provider must hand back the very Application object, not a wrapper, for the helper
        // to query its system services.
        assertSame(app, AppContextProvider.getContext());
        assertEquals(ProcessHelper.TYPE_MAIN, ProcessHelper.getProcessType(main));

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // For a package "p" this yields "p:" followed by TD_SERVICE_NAME, which is the form
        // resolveProcessType treats as the service.
        String service = main + ":" + ProcessHelper.TD_SERVICE_NAME;
        try {
            runningAs(am, service);
            // init must come after runningAs, because the helper reads the current process name at
            // init and not on each call.
            ProcessHelper.init(main);
            assertEquals(service, ProcessHelper.getCurrentProcessName(main));
            assertEquals(ProcessHelper.TYPE_TD_SERVICE, ProcessHelper.getProcessType(main));
        } finally {
            // Restores the single main-process entry and runs init again, so the static state does
            // not leak into other tests.
            runningAs(am, main);
            ProcessHelper.init(main);
        }
    }

    @Test
    public void resolvesMainServiceAndUnknown() {
        ProcessHelper.init("com.buqie.wifipwdtools");
        assertEquals(ProcessHelper.TYPE_MAIN, ProcessHelper.resolveProcessType("com.buqie.wifipwdtools"));
        assertEquals(ProcessHelper.TYPE_TD_SERVICE,
                ProcessHelper.resolveProcessType("com.buqie.wifipwdtools:" + ProcessHelper.TD_SERVICE_NAME));
        // A suffix other than the service name, such as ":push", must not count as the service
        // process.
        assertEquals(ProcessHelper.TYPE_UNKNOWN, ProcessHelper.resolveProcessType("com.buqie.wifipwdtools:push"));
        // A null name is expected to give TYPE_UNKNOWN rather than throw.
        assertEquals(ProcessHelper.TYPE_UNKNOWN, ProcessHelper.resolveProcessType(null));
    }

    /**
     * Replaces the whole process list with one entry at this JVM's own pid, which is the entry the
     * helper matches when it looks up the current process.
     */
    private static void runningAs(ActivityManager am, String name) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, Process.myPid(), null);
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }
}
