/*
 * The operations wrap a JSONException in it, and RequestManager reports it through
 * onRequestDataError.
 */
package co.talletix.android.internal.data.exceptions;

/**
 * Request or response data that could not be built or read.
 */
public class DataException extends Exception {

	public DataException(String message) {
		super(message);
	}

	public DataException(Throwable cause) {
		super(cause);
	}
}
