/*
 * Holds interaction metrics for one reward display and renders them as two JSON objects: one for
 * the ribbon, one for the overlay. The redeem and discard request bodies embed both objects. Times
 * start at -1.0 and flags at false until a setter changes them, and the ribbon constructor also
 * marks the overlay as shown. The same eight fields travel through a Parcel in a fixed order.
 */
package co.talletix.android.internal.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class TalletixMetrics implements Parcelable {
	private boolean _overlayShown = false;
	/**
	 * Unless a setter replaces it, the value -1.0 is sent as the formatted string "-1.00".
	 */
	private float _timeUntilTouch = -1.0f;
	private float _timeUntilRedeem = -1.0f;
	private boolean _locationTouched = false;
	private boolean _buttonUrlTouched = false;
	private boolean _legalShown = false;
	private boolean _giftShown = false;
	private boolean _giftAutofilled = false;
	
	/**
	 * Constructor 1. Takes in the Ribbon Metrics as a float for time until the ribbon is touched.
	 * @param ribbonTouchTime The time until the ribbon is touched by the user.
	 */
	public TalletixMetrics(float ribbonTouchTime) {
		_timeUntilTouch = ribbonTouchTime;
		_overlayShown = true;
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes: both times, then the six flags as 1 or 0,
	 * with the overlay flag last.
	 */
	public TalletixMetrics(Parcel in) {
		_timeUntilTouch = in.readFloat();
		_timeUntilRedeem = in.readFloat();
		_locationTouched = in.readInt() == 1;
		_buttonUrlTouched = in.readInt() == 1;
		_legalShown = in.readInt() == 1;
		_giftShown = in.readInt() == 1;
		_giftAutofilled = in.readInt() == 1;
		_overlayShown = in.readInt() == 1;
	}
	
	public void setOverlayShown(boolean overlayShown) {
		_overlayShown = overlayShown;
	}
	
	public void setTimeUntilTouch(float timeUntilTouch) {
		_timeUntilTouch = timeUntilTouch;
	}
	
	public void setTimeUntilRedeem(float timeUntilRedeem) {
		_timeUntilRedeem = timeUntilRedeem;
	}
	
	public void setLocationTouched(boolean touched) {
		_locationTouched = touched;
	}
	
	public void setButtonUrlTouched(boolean touched) {
		_buttonUrlTouched = touched;
	}
	
	public void setLegalShown(boolean shown) {
		_legalShown = shown;
	}
	
	public void setGiftShown(boolean shown) {
		_giftShown = shown;
	}
	
	public void setGiftAutofilled(boolean filled) {
		_giftAutofilled = filled;
	}
	
	public JSONObject getRibbonMetricsJson() throws JSONException {
		JSONObject ribbon = new JSONObject();
		
		// The number instance follows the device's default locale, so separators vary: 1234.5
		// becomes "1,234.50" under US settings and "1.234,50" under German ones. Two fraction
		// digits are forced, so 3 becomes "3.00", and longer fractions are rounded to two places.
		final NumberFormat nformat = NumberFormat.getNumberInstance();
		nformat.setMinimumFractionDigits(2);
		nformat.setMaximumFractionDigits(2);

		// The time is stored as a formatted string, not as a JSON number.
		ribbon.put("TimeUntilTouch", nformat.format(_timeUntilTouch));
		return ribbon;	
	}
	
	public JSONObject getOverlayMetricsJson() throws JSONException {
		JSONObject overlay = new JSONObject();
		
		final NumberFormat nformat = NumberFormat.getNumberInstance();
		nformat.setMinimumFractionDigits(2);
		nformat.setMaximumFractionDigits(2);
		
		// Flags go out as JSON booleans; only TimeUntilRedeem is formatted as a string.
		overlay.put("Shown", _overlayShown);
		overlay.put("TimeUntilRedeem", nformat.format(_timeUntilRedeem));
		overlay.put("LocationTouch", _locationTouched);
		overlay.put("ButtonUrlTouch", _buttonUrlTouched);
		overlay.put("LegalShown", _legalShown);
		overlay.put("GiftShown", _giftShown);
		overlay.put("GiftAutocomplete", _giftAutofilled);
		return overlay;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A new field must be added here and in the Parcel constructor at the same position, or
		// every later field is read shifted.
		dest.writeFloat(_timeUntilTouch);
		dest.writeFloat(_timeUntilRedeem);
		dest.writeInt(_locationTouched ? 1 : 0);
		dest.writeInt(_buttonUrlTouched ? 1 : 0);
		dest.writeInt(_legalShown ? 1 : 0);
		dest.writeInt(_giftShown ? 1 : 0);
		dest.writeInt(_giftAutofilled ? 1 : 0);
		dest.writeInt(_overlayShown ? 1 : 0);
	}
	
	public static final Parcelable.Creator<TalletixMetrics> CREATOR = new Parcelable.Creator<TalletixMetrics>() {
		public TalletixMetrics createFromParcel(Parcel in) {
			return new TalletixMetrics(in);
		}

		public TalletixMetrics[] newArray(int size) {
			return new TalletixMetrics[size];
		}
	};
}
