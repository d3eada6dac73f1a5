/*
 * loadReward sends a reward request through RequestManager with this object as listener, carrying
 * the last location given to updateLocation and MainConfig's current config version. When the
 * answer arrives, onRequestFinished keeps the reward and starts preloading its images, and
 * onImagesPreloaded then reports onPreloadReady. Connection and data failures are reported only
 * for reward requests. Discards go through the same queue, but their answers are ignored. The
 * reward stays cached until cleanCachedReward runs or the next answer replaces it.
 */
package co.talletix.android.internal.data;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import co.talletix.android.internal.models.MainConfig;
import co.talletix.android.internal.models.TalletixMetrics;
import co.talletix.android.internal.models.TalletixReward;
import co.talletix.android.internal.models.TalletixRewardDiscardParams;
import co.talletix.android.internal.models.TalletixRewardRequestParams;

/**
 * Process-wide singleton that fetches the reward, preloads its images, sends discards, and tells
 * its listener where the reward cycle stands. The listener always hears on the main thread.
 */
public class RewardManager implements RequestManager.RequestListener, TalletixReward.OnRewardImagesPreloaded {

	public interface RewardManagerListener {
		public void onRewardNotAvailable();
		public void onPreloadReady();
		public void onRewardManagerError(String error, String message);
		public void onRewardCompleted();
		public void onRewardDiscarded();
	}

	private static RewardManager sInstance;

	private final Context _context;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	/**
	 * Set by the first getInstance and replaced by requestLoadReward; each callback goes to
	 * whichever listener is current when it runs.
	 */
	private RewardManagerListener _listener;
	private TalletixReward _reward;
	private Location _location;

	private RewardManager(Context context, RewardManagerListener listener) {
		_context = context.getApplicationContext();
		_listener = listener;
	}

	/**
	 * Once the instance exists, later calls return it and ignore both their context and their
	 * listener.
	 */
	public static synchronized RewardManager getInstance(Context context, RewardManagerListener listener) {
		if (sInstance == null) {
			sInstance = new RewardManager(context, listener);
		}
		return sInstance;
	}

	/**
	 * Returns null until getInstance(Context, RewardManagerListener) has run.
	 */
	public static RewardManager getInstanceNoActivity() {
		return sInstance;
	}

	public void requestLoadReward(RewardManagerListener listener) {
		_listener = listener;
		loadReward(true);
	}

	public void loadReward(boolean requestedByUser) {
		TalletixRewardRequestParams params = new TalletixRewardRequestParams(_context, _location, requestedByUser,
				MainConfig.getInstance(_context).getCurrentConfig());
		RequestManager.from(_context).execute(TalletixRequestFactory.getRewardRequest(params), this);
	}

	/**
	 * All four conditions must hold. A reward still preloading its images fails isReady, and one
	 * past its cache time fails isExpired, so either case makes this false.
	 */
	public boolean isRewardLoadedAndValid() {
		return _reward != null && _reward.isRewardAvailable() && _reward.isReady() && !_reward.isExpired();
	}

	public TalletixReward getReward() {
		return _reward;
	}

	public void cleanCachedReward() {
		_reward = null;
	}

	/**
	 * Every callback checks for REQUEST_TYPE_REWARD, so the answer to a discard, success or
	 * failure, reaches no listener.
	 */
	public void discardReward(TalletixReward reward, int eventId, TalletixMetrics metrics) {
		TalletixRewardDiscardParams params = new TalletixRewardDiscardParams(_context, reward, metrics, eventId);
		RequestManager.from(_context).execute(TalletixRequestFactory.getDiscardRequest(params), this);
	}

	public void updateLocation(Location location) {
		_location = location;
	}

	/**
	 * Posted to the main looper, so it may be called from any thread.
	 */
	public void rewardCompleted() {
		_handler.post(new Runnable() {
			public void run() {
				_listener.onRewardCompleted();
			}
		});
	}

	public void rewardDiscarded() {
		_handler.post(new Runnable() {
			public void run() {
				_listener.onRewardDiscarded();
			}
		});
	}

	/**
	 * Only the reward request's answer is acted on; a discard needs nothing back.
	 */
	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		if (request.getRequestType() == TalletixRequestFactory.REQUEST_TYPE_REWARD) {
			// Replaces any earlier reward, so the cache holds the latest answer even before its
			// images are ready.
			_reward = resultData.getParcelable("co.talletix.android.sdk.extra.reward");
			_reward.preloadDialogImages(_context, this);
			// A reward with nothing to show is ready at once, and preloading does not call back for it.
			if (_reward.isReady()) {
				onImagesPreloaded();
			}
		}
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		// Any connection failure, whatever its status code, becomes onRewardNotAvailable rather
		// than an error.
		if (request.getRequestType() == TalletixRequestFactory.REQUEST_TYPE_REWARD) {
			_listener.onRewardNotAvailable();
		}
	}

	@Override
	public void onRequestDataError(Request request) {
		if (request.getRequestType() == TalletixRequestFactory.REQUEST_TYPE_REWARD) {
			_listener.onRewardManagerError("DataError", "The reward sent by the server could not be read.");
		}
	}

	@Override
	public void onImagesPreloaded() {
		_listener.onPreloadReady();
	}
}
