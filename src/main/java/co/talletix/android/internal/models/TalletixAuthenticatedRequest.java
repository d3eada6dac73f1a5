package co.talletix.android.internal.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

/**
 * Base for requests that send the API key and device id; subclasses read them through the
 * protected getters when building their JSON.
 */
public class TalletixAuthenticatedRequest implements Parcelable {
	private String _apiKey;
	private String _deviceId;
	private int _configVersion = 0;
	
	public TalletixAuthenticatedRequest(Context context) {
		// The key comes from the app's string resource "talletix_api_key"; if it is absent the id is
		// 0 and getString throws.
		final int resource_id = context.getResources().getIdentifier("talletix_api_key", "string", context.getPackageName());
		_apiKey = context.getString(resource_id);
		_deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public TalletixAuthenticatedRequest(Parcel in) {
		_apiKey = in.readString();
		_deviceId = in.readString();
		_configVersion = in.readInt();
	}
	
	protected String getApiKey() {
		return _apiKey;
	}
	
	protected String getDeviceId() {
		return _deviceId;
	}
	
	protected int getConfigVersion() {
		return _configVersion;
	}
	
	// Set Functions //
	public void setApiKey(String apiKey) {
		_apiKey = apiKey;
	}
	
	public void setDeviceId(String deviceId) {
		_deviceId = deviceId;
	}
	
	public void setConfigVersion(int configV) {
		_configVersion = configV;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor: API key first, then device id, then config
		// version.
		dest.writeString(_apiKey);
		dest.writeString(_deviceId);
		dest.writeInt(_configVersion);
	}
	
	public static final Parcelable.Creator<TalletixAuthenticatedRequest> CREATOR = new Parcelable.Creator<TalletixAuthenticatedRequest>() {
		public TalletixAuthenticatedRequest createFromParcel(Parcel in) {
			return new TalletixAuthenticatedRequest(in);
		}

		public TalletixAuthenticatedRequest[] newArray(int size) {
			return new TalletixAuthenticatedRequest[size];
		}
	};
}
