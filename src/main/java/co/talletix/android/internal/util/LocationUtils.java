/*
 * Helpers for the device location: ranking two fixes by age, accuracy and provider, and checking
 * the fine-location permission.
 */
package co.talletix.android.internal.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

public final class LocationUtils {

	private static final long TWO_MINUTES = 2 * 60 * 1000;

	private LocationUtils() {
	}

	/**
	 * Whether a new fix should replace the current one. A much newer fix wins and a much older one
	 * loses; otherwise the more accurate wins, a newer one of equal accuracy wins, and a newer one
	 * that is somewhat less accurate wins only from the same provider.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (location == null) {
			return false;
		}
		if (currentBestLocation == null) {
			return true;
		}

		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isNewer = timeDelta > 0;
		// TWO_MINUTES is in milliseconds. Outside that window, age alone decides, whatever the
		// accuracy.
		if (timeDelta > TWO_MINUTES) {
			return true;
		} else if (timeDelta < -TWO_MINUTES) {
			return false;
		}

		// Accuracy is a radius in meters, so a larger number is worse. The difference is truncated
		// to int; for example, 100 against 50 gives 50, which is less accurate but not beyond 200.
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		// Compared null-safely, so two fixes with no provider count as coming from the same
		// provider.
		boolean isFromSameProvider = location.getProvider() == null
				? currentBestLocation.getProvider() == null
				: location.getProvider().equals(currentBestLocation.getProvider());

		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	public static boolean gpsPermissionGranted(Context context) {
		// checkCallingOrSelfPermission counts this app's own grant as well as the calling
		// process's.
		return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
}
