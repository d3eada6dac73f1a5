/*
 * The operations call postJson, which builds one connection with a POST body and a JSON content
 * type and returns the answer's body. execute opens the URL fixed by the constructor, writes the
 * body, checks the status and reads the reply. It disconnects on every path.
 */
package co.talletix.android.internal.network;

import android.content.Context;

import co.talletix.android.internal.data.exceptions.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP exchange with the rewards server. When the system property "talletix.server" is set,
 * requests meant for the API's host go to that base instead.
 */
public class NetworkConnection {

	/**
	 * Its name() is passed as the HTTP method, so each constant must be spelled as an HTTP verb.
	 */
	public enum Method {
		POST
	}

	public static class ConnectionResult {
		public final String body;

		ConnectionResult(String body) {
			this.body = body;
		}
	}

	private static final String API_BASE = "https://api.rewards-sdk.example";

	private final String _url;
	private String _postText;
	private Method _method;
	private Map<String, String> _headers;

	public NetworkConnection(Context context, String url) {
		final String server = System.getProperty("talletix.server");
		// Only URLs that start with API_BASE change: the base is replaced by the property's value
		// and the rest of the path is kept. Other URLs, or an unset property, pass as given.
		_url = (server != null && url.startsWith(API_BASE)) ? server + url.substring(API_BASE.length()) : url;
	}

	public void setPostText(String postText, Method method) {
		_postText = postText;
		_method = method;
	}

	public void setHeaderList(Map<String, String> headers) {
		_headers = headers;
	}

	/**
	 * A failed connection, or an answer with an HTTP error status, throws ConnectionException.
	 */
	public ConnectionResult execute() throws ConnectionException {
		// setPostText must have been called first, since both the method and the body come from
		// it.
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(_url).openConnection();
			// Each timeout is 15 seconds. Hitting one raises an IOException, which becomes a
			// ConnectionException with status -1.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod(_method.name());
			if (_headers != null) {
				for (Map.Entry<String, String> header : _headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(_postText.getBytes("UTF-8"));
			out.close();
			final int status = connection.getResponseCode();
			if (status >= 400) {
				// This is not an IOException, so the catch below does not rewrap it and the status
				// survives.
				throw new ConnectionException("The server answered " + status, status);
			}
			return new ConnectionResult(readAll(connection.getInputStream()));
		}
		catch (IOException e) {
			throw new ConnectionException(e);
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Posts a JSON body to the URL and returns the answer's body.
	 */
	public static String postJson(Context context, String url, String json) throws ConnectionException {
		NetworkConnection networkConnection = new NetworkConnection(context, url);
		networkConnection.setPostText(json, Method.POST);
		HashMap<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("Content-Type", "application/json");
		networkConnection.setHeaderList(headerMap);
		return networkConnection.execute().body;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		// Bytes are decoded only after all of them are read, so a multibyte character split across
		// two 4096-byte reads is kept whole.
		return out.toString("UTF-8");
	}
}
