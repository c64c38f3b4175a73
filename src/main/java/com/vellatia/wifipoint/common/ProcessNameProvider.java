package com.vellatia.wifipoint.common;

import android.app.Application;
import android.os.Build;

/**
 * The current process's name as the platform gives it (API 28 and later), else null.
 */
public class ProcessNameProvider {

    public static String getCurrentProcessName() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : null;
    }
}
