package com.velvovik.hkbus.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Locale;

/**
 * Small device queries shared by the screens: app version, language, and what is installed.
 */
public class Helper {

    /**
     * The versionName from the manifest, or "" when the package cannot be read.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The device language as a tag such as "zh-HK", sent with every request.
     */
    public static String getLanguage() {
        return Locale.getDefault().toString().replace('_', '-');
    }

    /**
     * True when some installed activity can take the intent, e.g. an app's own link.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isPackageInstalled(Context context, String package_name) {
        try {
            context.getPackageManager().getPackageInfo(package_name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
