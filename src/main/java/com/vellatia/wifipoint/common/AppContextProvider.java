package com.vellatia.wifipoint.common;

import android.content.Context;

/**
 * The application context, for code that has no context of its own.
 */
public class AppContextProvider {
    private static Context context;

    public static void init(Context context) {
        AppContextProvider.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
