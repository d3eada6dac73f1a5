/*
 * Turns a store location object from the server into an Address, with the walking distance carried
 * in the Address's extras.
 */
package co.talletix.android.internal.util;

import android.location.Address;
import android.os.Bundle;

import java.util.Locale;

import org.json.JSONObject;

public final class JsonUtil {

	private JsonUtil() {
	}

	/**
	 * Reads a store location: "Latitude" and "Longitude" when given, "AddressLine1" to
	 * "AddressLine3" as address lines 0 to 2 (empty when absent), and "DistanceInMinutes" into the
	 * extras.
	 */
	public static Address parseAddress(JSONObject json) {
		Address address = new Address(Locale.getDefault());
		// Both keys are needed: with only "Latitude" present, neither coordinate is set and
		// hasLatitude stays false.
		if (json.has("Latitude") && json.has("Longitude")) {
			address.setLatitude(json.optDouble("Latitude"));
			address.setLongitude(json.optDouble("Longitude"));
		}
		for (int i = 0; i < 3; i++) {
			address.setAddressLine(i, json.optString("AddressLine" + (i + 1), ""));
		}
		Bundle extras = new Bundle();
		extras.putDouble("co.talletix.android.sdk.extras.DistanceInMinutes", json.optDouble("DistanceInMinutes", 0));
		address.setExtras(extras);
		return address;
	}
}
