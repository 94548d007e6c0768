package org.telnotix.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Checks and asks for the storage permission.
 */
public class PermissionUtil {

	/**
	 * True when the app may write to external storage; otherwise asks for it with requestCode,
	 * the answer coming to the activity's onRequestPermissionsResult, and returns false.
	 */
	public static boolean hasPermissionOrRequestPermission(Activity activity, int requestCode) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		activity.requestPermissions(new String[] { permission }, requestCode);
		return false;
	}
}
