/*
 * Gives request bodies the host app's versionName and a device name made of the manufacturer and
 * the model joined by one space.
 */
package co.talletix.android.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class TelemetryUtils {

	private TelemetryUtils() {
	}

	/**
	 * The host app's versionName, or an empty string when it is unknown or there is no context, as
	 * for a request rebuilt from a parcel.
	 */
	public static String getAppVersion(Context context) {
		if (context == null) {
			return "";
		}
		try {
			// Flags 0 asks for no extra package details; a null versionName also becomes the empty
			// string.
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version == null ? "" : version;
		}
		catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
