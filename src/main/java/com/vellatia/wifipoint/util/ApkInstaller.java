package com.vellatia.wifipoint.util;

import cn.tallavo.bmconfig.utils.PackageUtils;

/**
 * The app's name for the SDK's package helpers (installApk, isInstalled).
 */
public class ApkInstaller extends PackageUtils {
}
