/*
 * Each builder wraps one params object in a Request. Its type selects the operation in
 * RequestManager.getOperation, and its key must equal the one that operation reads, or the
 * operation gets null.
 */
package co.talletix.android.internal.data;

import co.talletix.android.internal.models.TalletixRedeemRequestParams;
import co.talletix.android.internal.models.TalletixRewardDiscardParams;
import co.talletix.android.internal.models.TalletixRewardRequestParams;

/**
 * Builds the requests that RequestManager runs, with their parameters under the keys the
 * operations read.
 */
public final class TalletixRequestFactory {

	/**
	 * These values are switch labels in RequestManager, so they must stay distinct; RewardManager
	 * compares answers against REQUEST_TYPE_REWARD to decide which ones to act on.
	 */
	public static final int REQUEST_TYPE_REWARD = 0;
	public static final int REQUEST_TYPE_REDEEM = 1;
	public static final int REQUEST_TYPE_DISCARD = 2;

	private TalletixRequestFactory() {
	}

	public static Request getRewardRequest(TalletixRewardRequestParams params) {
		Request request = new Request(REQUEST_TYPE_REWARD);
		request.put("co.talletix.android.sdk.extra.rewardRequest", params);
		return request;
	}

	public static Request getRedeemRequest(TalletixRedeemRequestParams params) {
		Request request = new Request(REQUEST_TYPE_REDEEM);
		request.put("co.talletix.android.sdk.extra.rewardRedeem", params);
		return request;
	}

	public static Request getDiscardRequest(TalletixRewardDiscardParams params) {
		Request request = new Request(REQUEST_TYPE_DISCARD);
		request.put("co.talletix.android.sdk.extra.rewardDiscard", params);
		return request;
	}
}
