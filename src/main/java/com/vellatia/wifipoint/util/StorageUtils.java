/*
 * True only when external storage is mounted for reading and writing, not read-only or absent.
 */
package com.vellatia.wifipoint.util;

import android.os.Environment;

public class StorageUtils {

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
