/*
 * Builds the JSON body for a reward discard. It carries the API key and device id from the
 * authenticated base, the reward's sequence number and whether the reward has expired, and the
 * device position. Metrics and an event id are added when present.
 */
package co.talletix.android.internal.models;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class TalletixRewardDiscardParams extends TalletixAuthenticatedRequest {
	private TalletixReward _reward;
	private TalletixMetrics _metrics;
	private int _eventId = -1;
	
	/**
	 * Leaves the event id at -1, which keeps EventID out of the JSON.
	 */
	public TalletixRewardDiscardParams(Activity _activity, TalletixReward reward, TalletixMetrics metrics) {
		super(_activity);
		_reward = reward;
		_metrics = metrics;
	}
	
	public TalletixRewardDiscardParams(Context _context, TalletixReward reward, TalletixMetrics metrics, int eventId) {
		super(_context);
		_reward = reward;
		_metrics = metrics;
		_eventId = eventId;
	}
	
	public String toJsonString() throws JSONException {
		JSONObject discardJson = new JSONObject();
		discardJson.put("APIKey", getApiKey());
		discardJson.put("DeviceID", getDeviceId());
		discardJson.put("EventSeqNo", _reward.getEventSeqNo());
		discardJson.put("ExpiredReward", _reward.isExpired());
		
		Location loc = _reward.getUserLocation();
		
		// A missing location is sent as JSON null, whereas the redeem body uses empty strings.
		discardJson.put("DeviceLatitude", loc == null ? JSONObject.NULL : loc.getLatitude());
		discardJson.put("DeviceLongitude", loc == null ? JSONObject.NULL : loc.getLongitude());
		
		// Metrics are optional here; without them no Ribbon or Overlay keys are sent.
		if (_metrics != null) {
			discardJson.put("Ribbon", _metrics.getRibbonMetricsJson());
			discardJson.put("Overlay", _metrics.getOverlayMetricsJson());
		}
		
		if (_eventId >= 0) {
			discardJson.put("EventID", _eventId);
		}
		
		return discardJson.toString();
	}
}
