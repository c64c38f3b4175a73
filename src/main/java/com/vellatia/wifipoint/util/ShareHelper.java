package com.vellatia.wifipoint.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ShareHelper {

    /** Offers the text to any app that takes plain text. */
    public static void shareText(Context context, String text) {
        Intent chooser = Intent.createChooser(textIntent(text), "分享到");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** Hands the text to one app; a toast says so when it is not installed. */
    public static void shareToApp(Context context, String pkg, String text) {
        Intent intent = textIntent(text);
        intent.setPackage(pkg);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "未安装该应用", Toast.LENGTH_SHORT).show();
        }
    }

    private static Intent textIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }
}
