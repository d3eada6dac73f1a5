/*
 * RequestManager builds one implementation per request type and calls execute on its worker
 * thread. The returned Bundle reaches onRequestFinished, and each exception reaches its own error
 * callback.
 */
package co.talletix.android.internal.data.operations;

import android.content.Context;
import android.os.Bundle;

import co.talletix.android.internal.data.Request;
import co.talletix.android.internal.data.exceptions.ConnectionException;
import co.talletix.android.internal.data.exceptions.DataException;

/**
 * The work behind one request type. It runs off the main thread.
 */
public interface Operation {
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException;
}
