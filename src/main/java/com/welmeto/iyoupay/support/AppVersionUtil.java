/*
 * Reads the app's versionCode from the package manager for its own package name and returns it as
 * decimal text.
 */
package com.welmeto.iyoupay.support;

import android.content.Context;

public final class AppVersionUtil {

    /** 应用的 versionCode，取不到时返回 "" */
    @SuppressWarnings("deprecation")
    public static String getVersionCode(Context context) {
        try {
            // versionCode is deprecated in newer Android releases, hence the suppression; a code
            // of 12 comes back as "12".
            return String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            return "";
        }
    }
}
