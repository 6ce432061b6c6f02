/*
 * Opens another app if it is installed and has a launcher entry, and otherwise opens its store
 * page. It tries a onestore deep link when the store name and an id allow it, then the Play Store
 * app, then the Play Store web page.
 */
package com.cyrono.gommeme.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

public class AppStoreUtils {

    /**
     * This is null, so the "onestore" test in openStoreListing fails and every call goes to the
     * Play Store path.
     */
    public static final String STORE_NAME = null;

    public static void launchAppOrStore(Context context, String pname, String onePid) {
        if (isPackageInstalled(context, pname)) {
            // This can be null for an installed package with no launcher activity. In that case
            // the store page is opened instead.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pname);
            if (launchIntent != null) {
                context.startActivity(launchIntent);
            } else {
                openStoreListing(context, pname, onePid);
            }
        } else {
            openStoreListing(context, pname, onePid);
        }
    }

    /**
     * Installation is tested by looking the package up. If PackageManager throws
     * NameNotFoundException, the package is not installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void openStoreListing(Context context, String pname, String onePid) {
        // The literal comes first in equals, so the null STORE_NAME cannot throw.
        if ("onestore".equals(STORE_NAME) && !TextUtils.isEmpty(onePid)) {
            try {
                Intent onestore = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("onestore://common/product/" + onePid));
                context.startActivity(onestore);
            } catch (ActivityNotFoundException e) {
                openPlayStoreUrl(context, pname);
            }
        } else {
            openPlayStoreUrl(context, pname);
        }
    }

    /**
     * The market: scheme needs an app that handles it. If none does, the https page is tried. The
     * second startActivity is outside any try block.
     */
    private static void openPlayStoreUrl(Context context, String pname) {
        try {
            String url = "market://details?id=" + pname;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            String url = "https://play.google.com/store/apps/details?id="+ pname;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        }
    }

    /**
     * Returns null if the app's own package cannot be found.
     */
    public static PackageInfo getOwnPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }
}
