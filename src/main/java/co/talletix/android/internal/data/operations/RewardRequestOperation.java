/*
 * Reads the params stored by TalletixRequestFactory.getRewardRequest, posts their JSON through
 * NetworkConnection.postJson, and parses the body into a TalletixReward. A ConnectionException
 * from the post passes through unchanged, and RewardManager reads the reward back from the
 * returned Bundle.
 */
package co.talletix.android.internal.data.operations;

import android.content.Context;
import android.os.Bundle;

import co.talletix.android.internal.data.Request;
import co.talletix.android.internal.data.exceptions.ConnectionException;
import co.talletix.android.internal.data.exceptions.DataException;
import co.talletix.android.internal.models.TalletixReward;
import co.talletix.android.internal.models.TalletixRewardRequestParams;
import co.talletix.android.internal.network.NetworkConnection;

import org.json.JSONException;

/**
 * Posts a reward request and returns a Bundle holding the parsed TalletixReward under
 * "co.talletix.android.sdk.extra.reward".
 */
public class RewardRequestOperation implements Operation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		final TalletixRewardRequestParams params = (TalletixRewardRequestParams) request.getParcelable("co.talletix.android.sdk.extra.rewardRequest");
		try {
			// The location comes from the params, not the answer, so the reward keeps the position
			// that was sent with the request.
			return buildResponseBundle(new TalletixReward(NetworkConnection.postJson(context, getUrl(), params.toJsonString()), params.getLocation()));
		}
		catch (JSONException e) {
			// A request that cannot be written, or an answer that cannot be read, is bad data.
			throw new DataException(e);
		}
	}

	protected String getUrl() {
		return "https://api.rewards-sdk.example/reward/request/v/2";
	}

	/**
	 * The key written here must match the one RewardManager.onRequestFinished reads.
	 */
	protected Bundle buildResponseBundle(TalletixReward reward) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("co.talletix.android.sdk.extra.reward", reward);
		return bundle;
	}
}
