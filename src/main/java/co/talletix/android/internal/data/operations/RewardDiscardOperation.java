/*
 * Sends a reward discard to the server and reports whether it was accepted. The
 * TalletixRewardDiscardParams taken from the request is turned into JSON and posted with a JSON
 * content type. The response body is reduced to one boolean. A JSON failure while building the
 * body or reading the reply is rethrown as DataException.
 */
package co.talletix.android.internal.data.operations;

import android.content.Context;
import android.os.Bundle;

import co.talletix.android.internal.data.Request;
import co.talletix.android.internal.data.exceptions.ConnectionException;
import co.talletix.android.internal.data.exceptions.DataException;
import co.talletix.android.internal.models.TalletixRewardDiscardParams;
import co.talletix.android.internal.network.NetworkConnection;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a reward discard and returns a Bundle holding only the server's "RewardDiscarded" answer
 * under "co.talletix.android.sdk.extra.rewardResult".
 */
public class RewardDiscardOperation implements Operation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		final NetworkConnection networkConnection = new NetworkConnection(context, getUrl());
		// The request must carry a TalletixRewardDiscardParams under this key, or the cast fails.
		final TalletixRewardDiscardParams params = (TalletixRewardDiscardParams) request.getParcelable("co.talletix.android.sdk.extra.rewardDiscard");
		String postText;
		// A serialisation error is wrapped with only its message, so the original exception and
		// its stack trace are not carried along.
		try {
			postText = params.toJsonString();
		}
		catch (JSONException e) {
			throw new DataException(e.getMessage());
		}
	    

		// Only the body and method are set here; the connection is not run until the headers are
		// also in place.
		networkConnection.setPostText(postText, NetworkConnection.Method.POST);
		
	    HashMap<String, String> headerMap = new HashMap<String, String>();
	    headerMap.put("Content-Type","application/json");
	    networkConnection.setHeaderList(headerMap);
	    
	    NetworkConnection.ConnectionResult result = networkConnection.execute();
	    try {
	        // The body must parse as a JSON object or a DataException follows. A parsed object
	        // without a RewardDiscarded key gives false rather than an error, so false covers both
	        // a refusal and an answer that lacks the field.
	        return buildResponseBundle(wasRewardDiscarded(result.body));
	    } 
	    catch (JSONException e) {
	    	throw new DataException(e);
		}
	}
	 
 
	
	private boolean wasRewardDiscarded(String jsonResponse) throws JSONException {
		JSONObject rootJson = new JSONObject(jsonResponse);
		return rootJson.optBoolean("RewardDiscarded", false);
	}
	
	/**
	 * Subclasses can override this and buildResponseBundle to reuse the same request and parsing
	 * flow with another endpoint or result shape.
	 */
	protected String getUrl() {
		return "https://api.rewards-sdk.example/reward/discard/v/2";
	}
	
	protected Bundle buildResponseBundle(boolean discarded) { 
		Bundle bundle = new Bundle();
		bundle.putBoolean("co.talletix.android.sdk.extra.rewardResult", discarded);
		return bundle;
	}
}
