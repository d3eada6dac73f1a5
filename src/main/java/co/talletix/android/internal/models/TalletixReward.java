/*
 * Models one reward offer parsed from a server JSON string. It covers whether a reward is
 * available, its ribbon and overlay configuration, the nearest location, the user email and the
 * cache lifetime. populateReward stamps the JSON with a creation time, so toString() re-parses to
 * a reward of the same age, which isExpired measures against CacheExpiration. preloadDialogImages
 * starts image downloads through AQuery, one loaded flag per image. Each completion checks isReady
 * and calls the supplied listener once every flag is set. Only part of the state is written to a
 * Parcel.
 */
package co.talletix.android.internal.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import co.talletix.android.internal.util.JsonUtil;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TalletixReward implements Parcelable {
    
    /**
     * Compared as seconds in isExpired, and also passed as the expiry for the reward image
     * requests.
     */
    private int _cacheExpire;
    private Date _createdDate = new Date();
    
    private String _eventSeqNo;
    private boolean _rewardAvailable;
    private Address _nearestLocation;
    private String _userEmail;
    // -- Reward Configurations -- //
    private RibbonConfig _ribbonConfig;
    private OverlayConfig _overlayConfig;
    // Config for skinning
    private MainConfig sdk_config;
    /**
     * The JSON this reward was built from, including the CacheDateCreated stamp added when it was
     * missing; toString() returns it.
     */
    private String reward_json_string;
    
    private Location _userLocation;
    
    // Image loading stuff
    private boolean ribbon_reward_loaded = false;
    /**
     * Together with ribbon_reward_loaded these make eight flags, and isReady needs all of them
     * true.
     */
    private boolean ribbon_image_loaded = false;
    private boolean overlay_reward_image_loaded = false;
    private boolean overlay_merchant_image_loaded = false;
    private boolean overlay_close_button_loaded = false;
    private boolean overlay_map_button_loaded = false;
    private boolean overlay_gift_button_loaded = false;
    private boolean overlay_logo_loaded = false;
    private boolean _hasLocation = false;
    
    private OnRewardImagesPreloaded _callback;
    
    public interface OnRewardImagesPreloaded {
    	public void onImagesPreloaded ();
    }

    /**
     * Parse errors propagate to the caller, unlike in the single-argument constructor.
     */
    public TalletixReward(String jsonString, Location userLocation) throws JSONException {
    	_userLocation = userLocation;
    	reward_json_string = jsonString;
    	populateReward(jsonString);
    }
    
    /**
     * Parse errors are printed, not thrown, so fields past the failing step keep their defaults,
     * and the reward counts as not available.
     */
    public TalletixReward(String injson) {
    	reward_json_string = injson;
    	try {
    		populateReward(injson);
    	}
    	catch (JSONException e) {
    		e.printStackTrace();
    		_rewardAvailable = false;
    	}
    }
    
    public void populateReward(String injson) throws JSONException {
    	// Build Reward from JSON.
		JSONObject rewardJson = new JSONObject(injson);
		// optLong yields -1 when the key is absent. The first parse then stamps the current time
		// and writes it back into the stored JSON, and a later parse of toString() reads that
		// stamp instead. Example: parsed at time T and rebuilt ten minutes later from toString(),
		// the reward still dates from T.
		if (rewardJson.optLong("CacheDateCreated", -1) == -1) {
			_createdDate = new Date();

			rewardJson.put("CacheDateCreated", _createdDate.getTime());
			
			reward_json_string = rewardJson.toString();
		}
		else {
			_createdDate = new Date();
			_createdDate.setTime(rewardJson.getLong("CacheDateCreated"));
		}
		
		_eventSeqNo = rewardJson.optString("EventSeqNo");

		_cacheExpire = rewardJson.optInt("CacheExpiration");
		
		_rewardAvailable = rewardJson.optBoolean("RewardAvailable", false);
		// Ribbon, Overlay and Config are required when a reward is available; a missing one throws
		// JSONException. When no reward is available they are never read, so getRibbonConfig and
		// getOverlayConfig return null.
		if (_rewardAvailable) {
			_ribbonConfig = new RibbonConfig(rewardJson.getJSONObject("Ribbon"));
			_overlayConfig = new OverlayConfig(rewardJson.getJSONObject("Overlay"));
			sdk_config =  MainConfig.getInstanceNoContext();
			sdk_config.sendNewConfig(rewardJson.getJSONObject("Config"));
			
			JSONObject locationData = rewardJson.optJSONObject("Location");
			if(locationData != null) {
				_hasLocation = locationData.optBoolean("HasLocation");
	    		if (_hasLocation) {
	    		    // The address is parsed from the whole Location object, the same one that held
	    		    // HasLocation.
	    		    _nearestLocation = JsonUtil.parseAddress(rewardJson.optJSONObject("Location"));
	    		}
			}
			
			JSONObject user = rewardJson.optJSONObject("User");
			if (user != null) {
				// A User object without Email gives an empty string; with no User object the email
				// stays null.
				_userEmail = user.optString("Email", "");
			}
		}
    }
    
    public String toString() {
    	return reward_json_string;
    }
    

    /**
     * Only the fields written by writeToParcel come back. The configs, user location, skin config,
     * JSON string and hasLocation flag stay null or false, so toString() returns null on an
     * unparcelled reward.
     */
    public TalletixReward(Parcel in) {
    	_rewardAvailable = in.readInt() == 1;
    	_nearestLocation = in.readParcelable(Address.class.getClassLoader());
    	_eventSeqNo = in.readString();
    	_userEmail = in.readString();
    	_cacheExpire = in.readInt();
    	_createdDate = new Date();
    	// The creation time is restored in milliseconds, so isExpired keeps measuring from the
    	// original parse.
    	_createdDate.setTime(in.readLong());
    }
    
 // -- Getters -- //
    public boolean isRewardAvailable() {
    	return _rewardAvailable;
    }
    
    public Address getNearestLocation() {
    	return _nearestLocation;
    }
    
    public String getEventSeqNo() {
    	return _eventSeqNo;
    }
    
    public Location getUserLocation() {
    	return _userLocation;
    }
    
    public String getUserEmail() {
    	return _userEmail;
    }
        
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_rewardAvailable ? 1 : 0);
		// The write order must match the Parcel constructor's read order.
		dest.writeParcelable(_nearestLocation, 0);
		dest.writeString(_eventSeqNo);
		dest.writeString(_userEmail);
		dest.writeInt(_cacheExpire);
		dest.writeLong(_createdDate.getTime());
	}
	
	public static final Parcelable.Creator<TalletixReward> CREATOR = new Parcelable.Creator<TalletixReward>() {
		public TalletixReward createFromParcel(Parcel in) {
			return new TalletixReward(in);
		}

		public TalletixReward[] newArray(int size) {
			return new TalletixReward[size];
		}
	};
	
	// -- Helper Methods -- //
	public double getDistanceInMinutes() {
		// Reads the minutes stored in the Address extras, so a nearest location must exist; that
		// is only the case when hasLocation() is true.
		return _nearestLocation.getExtras().getDouble("co.talletix.android.sdk.extras.DistanceInMinutes");
	}
	
	public String getWalkingDistance() {
		final double dim = _nearestLocation.getExtras().getDouble("co.talletix.android.sdk.extras.DistanceInMinutes");
		// Exactly 1 gives the singular form; any other value is truncated toward zero, so 2.7
		// gives "2 mins" and 0.4 gives "0 mins".
		return (dim == 1) 
				? "1 min"
				: ((int)dim) + " mins";
	}
	
	AjaxCallback<Bitmap> aquery_ribbon_reward = new AjaxCallback<Bitmap>() {
	    @Override
	    public void callback(String url, Bitmap object, AjaxStatus status) {
	    	// A failed load leaves the flag false but still runs the readiness check, so isReady
	    	// stays false and the listener is not called. Every callback below follows the same
	    	// pattern.
	    	if (object != null) {
	    		ribbon_reward_loaded = true;
	    	}
	    	onImageLoaded();
	    }
	 };
	
	AjaxCallback<Bitmap> aquery_ribbon_image = new AjaxCallback<Bitmap>() {
		@Override
		public void callback(String url, Bitmap object, AjaxStatus status) {
	    	if (object != null) {
	    		ribbon_image_loaded = true;
	    	}
	    	onImageLoaded();
		}
	};
	
	AjaxCallback<Bitmap> aquery_overlay_reward_image = new AjaxCallback<Bitmap>() {
		@Override
		public void callback(String url, Bitmap object, AjaxStatus status) {
	    	if (object != null) {
	    		overlay_reward_image_loaded = true;
	    	}
	    	onImageLoaded();
		}
	};
	
	AjaxCallback<Bitmap> aquery_overlay_merchant_image = new AjaxCallback<Bitmap>() {
		@Override
		public void callback(String url, Bitmap object, AjaxStatus status) {
	    	if (object != null) {
	    		overlay_merchant_image_loaded = true;
	    	}
	    	onImageLoaded();
		}
	};
	
	AjaxCallback<Bitmap> aquery_overlay_close_button = new AjaxCallback<Bitmap>() {
		@Override
		public void callback(String url, Bitmap object, AjaxStatus status) {
	    	if (object != null) {
	    		overlay_close_button_loaded = true;
	    	}
	    	onImageLoaded();
		}
	};
	
	AjaxCallback<Bitmap> aquery_overlay_map_button = new AjaxCallback<Bitmap>() {
		@Override
		public void callback(String url, Bitmap object, AjaxStatus status) {
	    	if (object != null) {
	    		overlay_map_button_loaded = true;
	    	}
	    	onImageLoaded();
		}
	};
	
	AjaxCallback<Bitmap> aquery_overlay_gift_button = new AjaxCallback<Bitmap>() {
		@Override
		public void callback(String url, Bitmap object, AjaxStatus status) {
	    	if (object != null) {
	    		overlay_gift_button_loaded = true;
	    	}
	    	onImageLoaded();
		}
	};
	AjaxCallback<Bitmap> aquery_overlay_logo_button = new AjaxCallback<Bitmap>() {
		@Override
		public void callback(String url, Bitmap object, AjaxStatus status) {
	    	if (object != null) {
	    		overlay_logo_loaded = true;
	    	}
	    	onImageLoaded();
		}
	};
	
	/**
	 * The listener is stored before any request starts, so completions can reach it. Each flag is
	 * reset first, and any image that will not be requested has its flag set true directly, so
	 * isReady does not wait for it.
	 */
	public void preloadDialogImages(Context _context, OnRewardImagesPreloaded callback) {
		_callback = callback;
		if (_rewardAvailable == true) {
			ribbon_reward_loaded = false;
			ribbon_image_loaded = false;
			overlay_reward_image_loaded = false;
			overlay_merchant_image_loaded = false;
			overlay_close_button_loaded = false;
			overlay_map_button_loaded = false;
			overlay_gift_button_loaded = false;
			overlay_logo_loaded = false;
			
			final AQuery aq = new AQuery(_context);
			
			// The ribbon's reward image is fetched only when the ribbon is shown, with the
			// reward's own cache expiry.
			if (_ribbonConfig.showRibbon()) {
				aq.ajax(_ribbonConfig.getRibbonImgUrl(), Bitmap.class, _cacheExpire, aquery_ribbon_reward);
			}
			else {
				ribbon_reward_loaded = true;
			}
			
			aq.ajax(_overlayConfig.getRewardImgUrl(), Bitmap.class, _cacheExpire, aquery_overlay_reward_image);
			aq.ajax(_overlayConfig.getMerchantImgUrl(), Bitmap.class, _cacheExpire, aquery_overlay_merchant_image);
			// Preload the custom skin images; 604800000 ms is 7 days of caching.
			if (!"".equals(sdk_config.getRibbonUrl())) {
			aq.ajax(sdk_config.getRibbonUrl(), Bitmap.class, 604800000L, aquery_ribbon_image);
			}
			else {
				ribbon_image_loaded=true;
			}
			// An empty URL means no custom image of that kind, and it counts as already loaded.
			if (!"".equals(sdk_config.getCloseButtonUrl())) {
			aq.ajax(sdk_config.getCloseButtonUrl(), Bitmap.class, 604800000L, aquery_overlay_close_button);
			}
			else {
				overlay_close_button_loaded=true;
			}
			if (!"".equals(sdk_config.getLocationButtonUrl())) {
			aq.ajax(sdk_config.getLocationButtonUrl(), Bitmap.class, 604800000L, aquery_overlay_map_button);
			}
			else {
				overlay_map_button_loaded=true;
			}
			if (!"".equals(sdk_config.getGiftButtonUrl())) {
			aq.ajax(sdk_config.getGiftButtonUrl(), Bitmap.class, 604800000L, aquery_overlay_gift_button);
			}
			else {
				overlay_gift_button_loaded=true;
			}
			if (!"".equals(sdk_config.getTalletixLogoUrl())) {
			aq.ajax(sdk_config.getTalletixLogoUrl(), Bitmap.class, 604800000L, aquery_overlay_logo_button);
			}
			else {
				overlay_logo_loaded=true;
			}
		}
		else {
			// With no reward every flag is set true, but the listener is not called here; callers
			// see readiness through isReady().
			ribbon_reward_loaded = true;
			ribbon_image_loaded = true;
			overlay_reward_image_loaded = true;
			overlay_merchant_image_loaded = true;
			overlay_close_button_loaded = true;
			overlay_map_button_loaded = true;
			overlay_gift_button_loaded = true;
			overlay_logo_loaded = true;
		}
	}
	
	/**
	 * Runs after each finished request and fires the listener only when the last of the eight
	 * flags has turned true.
	 */
	private void onImageLoaded() {
		if (isReady()) {
			_callback.onImagesPreloaded();
		}
	}
	
	public boolean isReady() {
		if (ribbon_reward_loaded == true &&
				ribbon_image_loaded == true &&
				overlay_reward_image_loaded == true && 
				overlay_merchant_image_loaded == true &&
				overlay_close_button_loaded == true &&
				overlay_map_button_loaded == true &&
				overlay_gift_button_loaded == true &&
				overlay_logo_loaded == true) {
			return true;
		}
		
		return false;
	}
	
	public boolean isExpired() {
		final Date now = new Date();
		// Age is counted in whole seconds since _createdDate. Example: with CacheExpiration 3600
		// the reward is expired at an age of 3601 s but not at 3600 s; a value of 0 or below never
		// expires.
		final long lifetime = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - _createdDate.getTime());
		if (_cacheExpire > 0 && lifetime > _cacheExpire) {
			return true;
		}
		
		return false;
	}
	
	public RibbonConfig getRibbonConfig() {
		return _ribbonConfig;
	}
	
	public OverlayConfig getOverlayConfig() {
		return _overlayConfig;
	}
	
	/**
	 * Set only while parsing an available reward that carries a Location object; false after
	 * unparcelling.
	 */
	public boolean hasLocation() {
		return _hasLocation;
	}
}
