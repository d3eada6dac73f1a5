/*
 * Reads the params stored by TalletixRequestFactory.getRedeemRequest, posts their JSON through
 * NetworkConnection.postJson, and parses the answer's body into a TalletixRewardResult. A
 * ConnectionException from the post passes through unchanged. getUrl and buildResponseBundle are
 * protected, so a subclass can change the endpoint or how the result is packed.
 */
package co.talletix.android.internal.data.operations;

import android.content.Context;
import android.os.Bundle;

import co.talletix.android.internal.data.Request;
import co.talletix.android.internal.data.exceptions.ConnectionException;
import co.talletix.android.internal.data.exceptions.DataException;
import co.talletix.android.internal.models.TalletixRedeemRequestParams;
import co.talletix.android.internal.models.TalletixRewardResult;
import co.talletix.android.internal.network.NetworkConnection;

import org.json.JSONException;

/**
 * Posts a reward redeem and returns a Bundle holding the server's TalletixRewardResult under
 * "co.talletix.android.sdk.extra.rewardResult".
 */
public class RewardRedeemOperation implements Operation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		// The key must match the one getRedeemRequest uses, or params is null.
		final TalletixRedeemRequestParams params = (TalletixRedeemRequestParams) request.getParcelable("co.talletix.android.sdk.extra.rewardRedeem");
		try {
			return buildResponseBundle(new TalletixRewardResult(NetworkConnection.postJson(context, getUrl(), params.toJsonString())));
		}
		catch (JSONException e) {
			// A request that cannot be written, or an answer that cannot be read, is bad data.
			throw new DataException(e);
		}
	}

	protected String getUrl() {
		// When the "talletix.server" property is set, NetworkConnection swaps the base of this
		// address for the property's value.
		return "https://api.rewards-sdk.example/reward/redeem/v/2";
	}

	protected Bundle buildResponseBundle(TalletixRewardResult rewardResult) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("co.talletix.android.sdk.extra.rewardResult", rewardResult);
		return bundle;
	}
}
