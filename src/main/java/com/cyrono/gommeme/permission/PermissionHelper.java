/*
 * Wraps the runtime permission flow for one activity. requestPermissions records whether the
 * system would show a rationale for any permission before asking. onRequestPermissionsResult
 * reports whether every permission was granted, and when the request was refused with no rationale
 * available either before or after, it sends the user to the app's details page in system
 * settings. Both calls share settingsRedirectPending, so a result is only meaningful after a
 * request made through the same instance.
 */
package com.cyrono.gommeme.permission;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

public class PermissionHelper {

	/**
	 * Marks this helper's request; results carrying any other code are reported as accepted.
	 */
	private static final int REQUEST_PERMISSION_CODE = 20;
	// Set when no rationale would be shown, so a denial leads to the app's settings page
	private boolean settingsRedirectPending = false;
	private String[] pendingPermissions;

	private AppCompatActivity activity;

	public PermissionHelper(AppCompatActivity activity) {
		this.activity = activity;
	}

	public static boolean hasPermissions(Context context, String... permissions) {
		// Before Android 6.0 permissions are granted at install time, so nothing is checked;
		// otherwise the loop stops at the first missing permission, and an empty list yields true.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

		boolean hasAllPermissions = true;
		for (String permission : permissions) {
			int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
			if (permissionResult != PackageManager.PERMISSION_GRANTED) {
				hasAllPermissions = false;
				break;
			}
		}
		return hasAllPermissions;
	}

	public void requestPermissions(String... permissions) {
		boolean shouldShowAny = false;
		for (String permission : permissions)
			shouldShowAny |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

		settingsRedirectPending = !shouldShowAny;
		ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSION_CODE);
	}

	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		pendingPermissions = null;
		if (requestCode == REQUEST_PERMISSION_CODE) {
			// An interrupted request delivers empty arrays: nothing was granted, nor refused.
			if (grantResults.length == 0) return false;
			boolean allGranted = true;

			if (grantResults.length > 0) {
				for (int result : grantResults)
					if (result != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
			}

			if (!allGranted) {
				boolean shouldShowAny = false;
				for (String permission : permissions)
					shouldShowAny |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

				// No rationale now and none before the request means the prompt was refused
				// without a way to ask again, so the settings page is the only route left.
				if (!shouldShowAny && settingsRedirectPending) {
					openAppSettings();
				}
			}

			return allGranted;
		}
		return true;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void openAppSettings() {
		// Nothing opens if the activity is already finishing.
		if (activity.isFinishing()) return;
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// A package URI with this app's own name targets its details page.
		intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
