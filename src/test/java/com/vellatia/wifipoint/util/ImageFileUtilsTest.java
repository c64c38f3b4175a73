/*
 * Tests ImageFileUtils under Robolectric: a bitmap is saved and read back, a missing file falls
 * back to a default, and save and load both fail once external storage reads as removed. It also
 * checks centre cropping within the source bounds and scaling to an exact size. The @Before method
 * marks storage mounted before each test, and the save test switches it to removed only at its
 * end.
 */
package com.vellatia.wifipoint.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageFileUtilsTest {
    private String dir;

    @Before
    public void mountStorage() {
        // Every test starts from mounted storage; only the last steps of the save test switch it
        // to removed, to reach the failure path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = RuntimeEnvironment.getApplication().getCacheDir() + "/images/";
    }

    @Test
    public void savesAndLoadsBackAsPng() {
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        assertTrue(ImageFileUtils.saveBitmap(dir, "a.jpg", bmp, 1500000000000L));
        // The last argument of saveBitmap becomes the file's modification time, checked here to
        // the millisecond.
        assertEquals(1500000000000L, new File(dir, "a.jpg").lastModified());

        Bitmap loaded = ImageFileUtils.loadBitmap(dir + "a.jpg");
        assertEquals(40, loaded.getWidth());
        assertEquals(30, loaded.getHeight());

        BitmapDrawable fallback = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888));
        assertEquals(40, ImageFileUtils.loadBitmapOrDefault(dir, "a.jpg", fallback).getWidth());
        // A missing file gives back the fallback drawable's own bitmap object, hence assertSame
        // rather than a size check.
        assertSame(fallback.getBitmap(), ImageFileUtils.loadBitmapOrDefault(dir, "none.jpg", fallback));

        // With storage removed, saving returns false, and loading a.jpg returns null although it
        // was written above, so both results follow the storage state, not the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(ImageFileUtils.saveBitmap(dir, "b.jpg", bmp, 0));
        assertNull(ImageFileUtils.loadBitmap(dir + "a.jpg"));
    }

    @Test
    public void cropsTheCentreWithinBounds() {
        Bitmap cropped = ImageFileUtils.cropCenter(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 39, 30);
        assertEquals(39, cropped.getWidth());
        assertEquals(30, cropped.getHeight());
        // 41 exceeds the 40 px width and a height of 0 is empty, so both give null, while 39 by 30
        // above fits and is returned at that size.
        assertNull(ImageFileUtils.cropCenter(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 41, 30));
        assertNull(ImageFileUtils.cropCenter(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 20, 0));
    }

    @Test
    public void scalesToTheGivenSize() {
        Bitmap scaled = ImageFileUtils.scaleBitmap(RuntimeEnvironment.getApplication(),
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 20, 60);
        assertEquals(20, scaled.getWidth());
        assertEquals(60, scaled.getHeight());
        Bitmap src = Bitmap.createBitmap(new int[40 * 30], 40, 30, Bitmap.Config.ARGB_8888); // immutable
        ImageFileUtils.scaleBitmap(RuntimeEnvironment.getApplication(), src, 40, 30);
        // Scaling the pixel-array bitmap to its own 40 by 30 size must leave the caller's source
        // bitmap unrecycled.
        assertFalse(src.isRecycled());
    }
}
