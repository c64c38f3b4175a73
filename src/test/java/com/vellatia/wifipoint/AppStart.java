/*
 * Launches the app's launcher activity against a local HTTP backend and saves its first screen as
 * a PNG under target. The backend serves files from the directory named by the stubs.www property
 * on ports 9999 and 80. It is stopped in a finally block, so a failed render still frees both
 * ports.
 */
package com.vellatia.wifipoint;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import stubbackend.StubBackend;

/**
 * The app's start: `mvn -q test -Dtest=AppStart` starts the stand-in backend, launches the
 * launcher activity, saves what it shows as target/screen.png and stops the backend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The directory comes from a system property, so the test needs -Dstubs.www or the
        // surefire configuration to set it.
        StubBackend backend = new StubBackend(Paths.get(System.getProperty("stubs.www"))).start(9999, 80);
        try {
            View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
            // Runs the work that setup() posted to the main looper, so the drawn view shows the
            // first screen's settled state.
            shadowOf(Looper.getMainLooper()).idle();
            // The bitmap matches the decor view's laid-out size, which the xhdpi 360x640 dp
            // qualifiers fix.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // compress returns false when encoding fails, which would otherwise leave an empty
                // file and a passing test.
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }
}
