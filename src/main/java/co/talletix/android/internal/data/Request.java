/*
 * Carries an int type, which RequestManager maps to an operation, and Parcelable parameters keyed
 * by the strings TalletixRequestFactory uses.
 */
package co.talletix.android.internal.data;

import android.os.Parcelable;

import java.util.HashMap;

/**
 * One request to the server: its type, which picks the operation, and its parameters. The
 * parameters are kept as they are, not parcelled.
 */
public class Request {

	private final int _requestType;
	/**
	 * A second put under the same key replaces the first, and getParcelable returns null for a key
	 * never put.
	 */
	private final HashMap<String, Parcelable> _params = new HashMap<String, Parcelable>();

	public Request(int requestType) {
		_requestType = requestType;
	}

	public int getRequestType() {
		return _requestType;
	}

	public void put(String key, Parcelable value) {
		_params.put(key, value);
	}

	public Parcelable getParcelable(String key) {
		return _params.get(key);
	}
}
