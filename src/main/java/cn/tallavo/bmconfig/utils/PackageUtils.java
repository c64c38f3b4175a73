/*
 * Checks whether a package is installed through the PackageManager, and asks the system to install
 * an APK file by handing it to whatever activity views that MIME type.
 */
package cn.tallavo.bmconfig.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class PackageUtils {

    public static boolean isInstalled(Context context, String pkg) {
        // Null or empty gives false without asking the PackageManager.
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            // Throws NameNotFoundException when the package is absent, which the catch turns into
            // false.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        return isInstalled(context, pkg);
    }

    /** Hands the APK file to the system's package installer. */
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // Needed so a non-Activity context, such as the application, can start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
