package co.talletix.android.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class TelemetryUtils {

	private TelemetryUtils() {
	}

	/**
	 * The host app's versionName, or an empty string when it is unknown.
	 */
	public static String getAppVersion(Context context) {
		try {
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
