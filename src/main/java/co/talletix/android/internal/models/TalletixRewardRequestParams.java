/*
 * Carries a reward request, made of a location, whether the user asked for it and a config
 * version. It can be written to a Parcel and rebuilt from one, or turned into a JSON body by
 * toJsonString. The API key and device id come from TalletixAuthenticatedRequest and go into both
 * forms. toJsonString uses the Context given to the four-argument constructor, passing it to
 * TelemetryUtils for the app version.
 */
package co.talletix.android.internal.models;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import co.talletix.android.internal.util.TelemetryUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request parameters used to ask for reward(s), serialisable to JSON and parcelable.
 */
public class TalletixRewardRequestParams extends TalletixAuthenticatedRequest implements Parcelable{
    /**
     * False marks a request not made by the user; toJsonString sends the value inverted as
     * ToCache.
     */
    private boolean _requestedByUser;
    /**
     * May be null; toJsonString then sends empty strings for latitude and longitude.
     */
    private Location _currentLocation;

    /**
     * Reads must follow writeToParcel's order exactly: superclass state, location, two strings,
     * the flag, then the config version. Changing one side alone shifts every later read.
     */
    public TalletixRewardRequestParams(Parcel p) {
        // Superclass state comes first because writeToParcel writes it first.
        super(p);
        _currentLocation = p.readParcelable(Location.class.getClassLoader());
        // skip the API key and device id written after the location
        p.readString();
        p.readString();
        // The flag travels as an int, 1 for true and 0 otherwise.
        _requestedByUser = p.readInt() == 1;
        current_config_version = p.readInt();
    }

    public TalletixRewardRequestParams(Context context, Location currentLocation, boolean requestedByUser, int config_version) {
        // The superclass receives the context too; a separate reference is kept here for
        // toJsonString.
        super(context);
        _context = context;
        _currentLocation = currentLocation;
        _requestedByUser = requestedByUser;
        current_config_version = config_version;
    }

    private Context _context;
    /**
     * Sent unchanged as ConfigVersion in the JSON body.
     */
    private int current_config_version;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeParcelable records a null location as such, so readParcelable gives null back for
        // it.
        dest.writeParcelable(_currentLocation, 0);
        // Written after the superclass state, and read back and discarded by the parcel
        // constructor.
        dest.writeString(this.getApiKey());
        dest.writeString(this.getDeviceId());
        dest.writeInt(_requestedByUser?1:0);
        dest.writeInt(current_config_version);
    }
    /**
     * The Parcelable contract needs this static CREATOR to rebuild instances and arrays from a
     * parcel.
     */
    public static final Parcelable.Creator<TalletixRewardRequestParams> CREATOR = new Parcelable.Creator<TalletixRewardRequestParams>() {
        public TalletixRewardRequestParams createFromParcel(Parcel p) {
            return new TalletixRewardRequestParams(p);
        }

        public TalletixRewardRequestParams[] newArray(int size){
            return new TalletixRewardRequestParams[size];

        }

    };

    public String toJsonString()  throws JSONException {
        JSONObject rewardRequestJson = new JSONObject();

        rewardRequestJson.put("APIKey", getApiKey());
        rewardRequestJson.put("DeviceID", getDeviceId());
        rewardRequestJson.put("ConfigVersion", current_config_version);
        // Language code of the default locale at the moment of the call, for example "en".
        rewardRequestJson.put("DeviceLanguage", Locale.getDefault().getLanguage());

        if(_currentLocation != null){
            rewardRequestJson.put("DeviceLatitude", _currentLocation.getLatitude());
            rewardRequestJson.put("DeviceLongitude", _currentLocation.getLongitude());
        }else{
            // The keys stay present with empty strings, so the body always has the same fields.
            rewardRequestJson.put("DeviceLatitude", "");
            rewardRequestJson.put("DeviceLongitude", "");
        }
        // Example: a user-requested call sends ToCache false, and any other call sends true.
        rewardRequestJson.put("ToCache", !_requestedByUser);

        JSONArray stageIds = new JSONArray();
        // Always a one-element array holding 0.
        stageIds.put(0);
        rewardRequestJson.put("StageIdentifiers", stageIds);

        rewardRequestJson.put("AppVersion", TelemetryUtils.getAppVersion(_context));
        rewardRequestJson.put("PhoneModel", TelemetryUtils.getDeviceName());
        rewardRequestJson.put("SDKVersion", "1.2.0");
        rewardRequestJson.put("DeviceOSVersion", Build.VERSION.RELEASE);


        return rewardRequestJson.toString();
    }

    public Location getLocation(){
        return _currentLocation;
    }

}
