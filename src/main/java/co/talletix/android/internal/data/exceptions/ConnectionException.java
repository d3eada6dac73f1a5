/*
 * Thrown by NetworkConnection and passed unchanged through the operations; RequestManager hands
 * its status code to the listener's onRequestConnectionError.
 */
package co.talletix.android.internal.data.exceptions;

/**
 * A request that could not reach the server, or that the server answered with an HTTP error. The
 * status code is -1 when no answer came.
 */
public class ConnectionException extends Exception {

	private final int _statusCode;

	public ConnectionException(String message, int statusCode) {
		super(message);
		_statusCode = statusCode;
	}

	public ConnectionException(Throwable cause) {
		super(cause);
		_statusCode = -1;
	}

	public int getStatusCode() {
		return _statusCode;
	}
}
