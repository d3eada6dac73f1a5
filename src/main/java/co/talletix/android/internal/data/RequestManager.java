/*
 * RewardManager hands each Request to execute, and the single worker thread picks an operation
 * from the request type and runs its blocking network call. The outcome is posted back to the main
 * looper: the result bundle, the HTTP status of a connection failure, or a data error. One shared
 * instance is built lazily from the application context.
 */
package co.talletix.android.internal.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import co.talletix.android.internal.data.exceptions.ConnectionException;
import co.talletix.android.internal.data.exceptions.DataException;
import co.talletix.android.internal.data.operations.Operation;
import co.talletix.android.internal.data.operations.RewardDiscardOperation;
import co.talletix.android.internal.data.operations.RewardRedeemOperation;
import co.talletix.android.internal.data.operations.RewardRequestOperation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each request's operation off the main thread, one at a time in the order sent, and answers
 * its listener on the main thread.
 */
public class RequestManager {

	public interface RequestListener {
		public void onRequestFinished(Request request, Bundle resultData);
		public void onRequestConnectionError(Request request, int statusCode);
		public void onRequestDataError(Request request);
	}

	private static RequestManager sInstance;

	private final Context _context;
	/**
	 * One worker means requests never overlap and finish in the order sent, so a discard queued
	 * behind a reward request waits for it.
	 */
	private final ExecutorService _executor = Executors.newSingleThreadExecutor();
	private final Handler _handler = new Handler(Looper.getMainLooper());

	private RequestManager(Context context) {
		_context = context;
	}

	/**
	 * Synchronized so that two threads cannot build two instances. Only the first caller's context
	 * is used, and only as its application context, so no activity is held.
	 */
	public static synchronized RequestManager from(Context context) {
		if (sInstance == null) {
			sInstance = new RequestManager(context.getApplicationContext());
		}
		return sInstance;
	}

	public void execute(final Request request, final RequestListener listener) {
		_executor.execute(new Runnable() {
			public void run() {
				try {
					final Bundle result = getOperation(request.getRequestType()).execute(_context, request);
					post(new Runnable() {
						public void run() {
							listener.onRequestFinished(request, result);
						}
					});
				}
				catch (final ConnectionException e) {
					post(new Runnable() {
						public void run() {
							listener.onRequestConnectionError(request, e.getStatusCode());
						}
					});
				}
				catch (DataException e) {
					post(new Runnable() {
						public void run() {
							listener.onRequestDataError(request);
						}
					});
				}
			}
		});
	}

	private void post(Runnable runnable) {
		_handler.post(runnable);
	}

	/**
	 * A new operation is built per request. Any type other than redeem or discard,
	 * REQUEST_TYPE_REWARD included, runs a RewardRequestOperation, so type 0 and an unknown type
	 * such as 7 take the same path.
	 */
	private static Operation getOperation(int requestType) {
		switch (requestType) {
		case TalletixRequestFactory.REQUEST_TYPE_REDEEM:
			return new RewardRedeemOperation();
		case TalletixRequestFactory.REQUEST_TYPE_DISCARD:
			return new RewardDiscardOperation();
		default:
			return new RewardRequestOperation();
		}
	}
}
