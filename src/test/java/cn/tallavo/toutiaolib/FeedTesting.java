/*
 * Shared steps for the feed tests. start brings up the test Backend, waits for the config fetch
 * and then overrides the config. host adds a fragment to a fresh FragmentActivity, await pumps the
 * main looper until a condition holds, and setOnline sets or clears the active network. Callers
 * run start before host, so fragments are created after the config is set.
 */
package cn.tallavo.toutiaolib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.settings.ConfigManager;

import com.vellatia.wifipoint.testing.Backend;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The feed tests' shared steps: the backend and a config, a host activity, waiting, going offline. */
final class FeedTesting {

    static Application start(String configJson) throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        // Blocking on the fetch first means the update below comes after the fetched config, not
        // before.
        AdSdk.getInstance(app).fetchConfig().get();
        ConfigManager.getInstance(app).update(configJson);
        return app;
    }

    static FragmentActivity host(Fragment fragment) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow adds the fragment synchronously, so its view exists when host returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /** Runs the main looper, its clock going on, until done holds (the fetch threads answer meanwhile). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The ten-second deadline is in wall time. Each round, idleFor moves the looper's own
        // clock on by 50 ms so delayed posts run, and the sleep gives the real fetch threads time
        // to answer.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void setOnline(Context context, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online sets a connected Wi-Fi NetworkInfo; offline sets no active network at all.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
