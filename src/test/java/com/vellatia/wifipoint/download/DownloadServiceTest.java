/*
 * Drives DownloadService through start-download intents and follows each task through
 * DownloadTask.findByUrl until it reaches a given status. It checks that a finished non-silent
 * download opens the package installer on the exact file, that a silent one does not, that asking
 * again for a finished file installs it at once, and that a failed task toasts and is restarted
 * when asked again. Wait.until runs the main looper while polling, so the results the download
 * threads post can arrive.
 */
package com.vellatia.wifipoint.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.buqie.wifipwdtools.R;
import com.downloader.core.DownloadTask;
import com.tendcloud.tenddata.TCAgent;
import com.vellatia.wifipoint.testing.Backend;
import com.vellatia.wifipoint.testing.Wait;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Each test adds its own query string to this URL, because tasks are looked up by their full
     * URL and must not collide across tests in the same JVM.
     */
    private static final String APK = "http://apk.example:9999/recommend.apk";
    private Application app;
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        TCAgent.EVENTS.clear();
        // Only create() runs here. Each start() sends a separate start command to this same
        // service instance.
        service = Robolectric.buildService(DownloadService.class).create();
    }

    /**
     * The extra key "slient" is spelled as the service reads it. startCommand(0, 1) passes no
     * flags and start id 1 each time.
     */
    private void start(String url, boolean slient) {
        Intent intent = new Intent(app, DownloadService.class).setAction(DownloadService.ACTION_START_DOWNLOAD)
                .putExtra("url", url).putExtra("pkg", "com.example.app").putExtra("name", "工具").putExtra("slient", slient);
        service.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Polls until the task for this URL exists and has the given status. It fails after Wait's
     * 10-second limit.
     */
    private static void waitFor(String url, int status) throws InterruptedException {
        Wait.until(() -> DownloadTask.findByUrl(url) != null && DownloadTask.findByUrl(url).getStatus() == status);
    }

    @Test
    public void downloadsAndOpensTheInstaller() throws Exception {
        start(APK + "?job", false);
        // 16 is the status this test waits for before it expects the install intent.
        waitFor(APK + "?job", 16);
        // The "yuds" event is posted along with the finish, so waiting for it ensures the
        // installer intent has already been started.
        Wait.until(() -> TCAgent.EVENTS.contains("yuds"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installed file must be byte-for-byte the recommend.apk served from the stubs.www
        // directory.
        assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("stubs.www"), "recommend.apk")),
                Files.readAllBytes(Paths.get(install.getData().getPath())));
    }

    @Test
    public void statusBranches() throws Exception {
        // A silent download finishes without the installer; asked again without silence, it installs at once.
        start(APK + "?quiet", true);
        waitFor(APK + "?quiet", 16);
        Wait.until(() -> TCAgent.EVENTS.contains("yuds"));
        // No activity was started, so the silent download left the installer closed.
        assertNull(shadowOf(app).getNextStartedActivity());
        start(APK + "?quiet", false);
        // This is checked without any wait: for an already finished task, the start command opens
        // the installer on that task's file path at once.
        assertEquals(DownloadTask.findByUrl(APK + "?quiet").getFilePath(), shadowOf(app).getNextStartedActivity().getData().getPath());

        // A failure toasts; asked again, the failed task is restarted.
        String missing = "http://apk.example:9999/missing.apk";
        start(missing, false);
        // missing.apk is not served, so the task ends in status 4, after which the failure toast
        // is expected.
        waitFor(missing, 4);
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        start(missing, false);
        // Two "yudf" events, one for each failed run, show that the second request restarted the
        // failed task rather than ignoring it.
        Wait.until(() -> Collections.frequency(TCAgent.EVENTS, "yudf") == 2);
    }
}
