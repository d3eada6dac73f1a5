/*
 * Collects what a redeem request sends and renders it as one JSON string. On top of the API key
 * and device id from the authenticated base, it adds the reward's sequence number, the user's
 * email and gift choice, the display metrics, the device position and an optional event id.
 */
package co.talletix.android.internal.models;

import android.content.Context;
import android.location.Location;

import co.talletix.android.internal.util.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TalletixRedeemRequestParams extends TalletixAuthenticatedRequest {
	private TalletixReward _reward;
	private String _email;
	private boolean _isGift;
	private TalletixMetrics _metrics;
	private int _eventId = -1;
	
	public TalletixRedeemRequestParams(Context context, TalletixReward rewards, String email, boolean isGift, TalletixMetrics metrics) {
		super(context);
		_reward = rewards;
		_email = email;
		_isGift = isGift;
		_metrics = metrics;
	}
	
	/**
	 * A negative eventId is treated as absent when the JSON is built.
	 */
	public TalletixRedeemRequestParams(Context context, TalletixReward rewards, String email, boolean isGift, TalletixMetrics metrics, int eventId) {
		super(context);
		_reward = rewards;
		_email = email;
		_isGift = isGift;
		_metrics = metrics;
		_eventId = eventId;
	}
	
	/**
	 * Both _reward and _metrics are dereferenced here, so neither may be null.
	 */
	public String toJsonString() throws JSONException{
		JSONObject rewardRequestJson = new JSONObject();	
		rewardRequestJson.put("APIKey", getApiKey());
		rewardRequestJson.put("DeviceID", getDeviceId());
		rewardRequestJson.put("EventSeqNo", _reward.getEventSeqNo());
		
		JSONObject user = new JSONObject();
		user.put("Email", _email);
		user.put("isGift", _isGift);
		rewardRequestJson.put("User", user);
		
		// Without a user location, both coordinates are sent as empty strings rather than left
		// out.
		Location loc = _reward.getUserLocation();
		if(loc != null) {
			rewardRequestJson.put("DeviceLatitude", loc.getLatitude());
			rewardRequestJson.put("DeviceLongitude", loc.getLongitude());
		}
		else {
			rewardRequestJson.put("DeviceLatitude", "");
			rewardRequestJson.put("DeviceLongitude", "");
		}

		// The timestamp is taken when the JSON is built, not when this object was created.
		final Date currentTime = new Date();
		rewardRequestJson.put("Time", DateUtils.getFormattedDateString(currentTime));
	
		rewardRequestJson.put("Ribbon", _metrics.getRibbonMetricsJson());
		rewardRequestJson.put("Overlay", _metrics.getOverlayMetricsJson());
		
		// The five-argument constructor leaves -1, so EventID is then left out of the JSON.
		if (_eventId >= 0) {
			rewardRequestJson.put("EventID", _eventId);
		}
		
		return rewardRequestJson.toString();
	}
}
