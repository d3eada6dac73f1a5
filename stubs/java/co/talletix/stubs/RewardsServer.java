/*
 * STAND-IN for the rewards server. The SDK's API at https://api.rewards-sdk.example cannot be had
 * here, so this small server takes its place: the SDK's "talletix.server" system property points
 * the SDK at it. It serves the rewards of stubs/rewards.json and the files of stubs/www.
 */
package co.talletix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the SDK's reward request, redeem and discard from its data, and keeps the stock, the
 * events it issued and the e-mail each device last redeemed with.
 */
public class RewardsServer {

	public static final File FOLDER = new File("stubs");
	private static final double WALKING_KM_PER_HOUR = 5.0;

	private final HttpServer _server;
	private final String _baseUrl;
	private final JSONObject _data;
	private final Map<String, Integer> _stock = new HashMap<>();
	private final Map<String, Integer> _nextReward = new HashMap<>();
	/** EventSeqNo to {API key, device id, reward id}. */
	private final Map<String, String[]> _issued = new HashMap<>();
	private final Set<String> _open = new HashSet<>();
	private final Map<String, String> _lastEmail = new HashMap<>();
	private final Map<String, List<JSONObject>> _received = new HashMap<>();
	private int _lastEventSeqNo = 1000;

	/**
	 * Binds to the loopback address; port 0 takes a free one, which getBaseUrl tells. Each
	 * "{server}" in the data becomes this server's base URL.
	 */
	public RewardsServer(JSONObject data, int port) throws IOException, JSONException {
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_baseUrl = "http://127.0.0.1:" + _server.getAddress().getPort();
		_data = new JSONObject(data.toString().replace("{server}", _baseUrl));
		JSONObject keys = _data.getJSONObject("ApiKeys");
		for (Iterator<String> it = keys.keys(); it.hasNext();) {
			String key = it.next();
			JSONArray rewards = keys.getJSONArray(key);
			for (int i = 0; i < rewards.length(); i++) {
				JSONObject reward = rewards.getJSONObject(i);
				_stock.put(key + "/" + reward.getString("Id"), reward.optInt("Stock"));
			}
		}
		_server.createContext("/", this::handle);
	}

	public static JSONObject loadData() throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(new File(FOLDER, "rewards.json").toPath()), StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		RewardsServer server = new RewardsServer(loadData(), args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		server.start();
		System.out.println("Rewards server stand-in at " + server.getBaseUrl());
	}

	public void start() {
		_server.start();
	}

	public void stop() {
		_server.stop(0);
	}

	public String getBaseUrl() {
		return _baseUrl;
	}

	/**
	 * The request bodies received at an API path, oldest first.
	 */
	public synchronized List<JSONObject> received(String path) {
		return new ArrayList<>(_received.getOrDefault(path, new ArrayList<JSONObject>()));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				JSONObject answer = answer(path, request);
				if (answer == null) {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			File file = new File(new File(FOLDER, "www"), path);
			if (file.isFile()) {
				send(exchange, 200, path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8", Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (JSONException e) {
			send(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized JSONObject answer(String path, JSONObject request) throws JSONException {
		JSONArray rewards = _data.getJSONObject("ApiKeys").optJSONArray(request.optString("APIKey"));
		JSONObject answer;
		switch (path) {
		case "/reward/request/v/2":
			answer = rewardRequest(request, rewards);
			break;
		case "/reward/redeem/v/2":
			answer = redeem(request, rewards);
			break;
		case "/reward/discard/v/2":
			answer = discard(request);
			break;
		default:
			return null;
		}
		_received.computeIfAbsent(path, p -> new ArrayList<>()).add(request);
		return answer;
	}

	/**
	 * The key's next reward still in stock, in turn, issued to the device under a new EventSeqNo.
	 */
	private JSONObject rewardRequest(JSONObject request, JSONArray rewards) throws JSONException {
		String key = request.optString("APIKey");
		JSONObject reward = null;
		if (rewards != null) {
			int start = _nextReward.getOrDefault(key, 0);
			for (int i = 0; i < rewards.length() && reward == null; i++) {
				int index = (start + i) % rewards.length();
				if (_stock.get(key + "/" + rewards.getJSONObject(index).getString("Id")) > 0) {
					reward = rewards.getJSONObject(index);
					_nextReward.put(key, index + 1);
				}
			}
		}
		if (reward == null) {
			return new JSONObject().put("RewardAvailable", false);
		}

		String device = request.optString("DeviceID");
		String eventSeqNo = String.valueOf(++_lastEventSeqNo);
		_issued.put(eventSeqNo, new String[] { key, device, reward.getString("Id") });
		_open.add(eventSeqNo);

		return new JSONObject()
				.put("RewardAvailable", true)
				.put("EventSeqNo", eventSeqNo)
				.put("CacheExpiration", reward.optInt("CacheExpiration"))
				.put("Ribbon", reward.getJSONObject("Ribbon"))
				.put("Overlay", reward.getJSONObject("Overlay"))
				.put("Location", nearestStore(reward.optJSONArray("Stores"), request))
				.put("User", new JSONObject().put("Email", _lastEmail.getOrDefault(key + "/" + device, "")))
				.put("Config", config(request.optInt("ConfigVersion")));
	}

	private static JSONObject nearestStore(JSONArray stores, JSONObject request) throws JSONException {
		double latitude = request.optDouble("DeviceLatitude");
		double longitude = request.optDouble("DeviceLongitude");
		JSONObject nearest = null;
		double nearestKm = Double.MAX_VALUE;
		if (stores != null && !Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			for (int i = 0; i < stores.length(); i++) {
				JSONObject store = stores.getJSONObject(i);
				double km = distanceKm(latitude, longitude, store.getDouble("Latitude"), store.getDouble("Longitude"));
				if (km < nearestKm) {
					nearestKm = km;
					nearest = store;
				}
			}
		}
		if (nearest == null) {
			return new JSONObject().put("HasLocation", false);
		}
		return new JSONObject(nearest.toString())
				.put("HasLocation", true)
				.put("DistanceInMinutes", Math.round(nearestKm / WALKING_KM_PER_HOUR * 60));
	}

	/** Great-circle distance by the haversine formula. */
	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * The whole theme, only for a device whose config version is older than the server's.
	 */
	private JSONObject config(int deviceVersion) throws JSONException {
		JSONObject config = _data.getJSONObject("Config");
		if (deviceVersion >= config.getInt("Version")) {
			return new JSONObject().put("UpdateConfig", false);
		}
		JSONObject update = new JSONObject(config.toString());
		update.remove("Version");
		return update.put("UpdateConfig", true).put("NewConfigVersion", config.getInt("Version"));
	}

	private JSONObject redeem(JSONObject request, JSONArray rewards) throws JSONException {
		String key = request.optString("APIKey");
		String eventSeqNo = request.optString("EventSeqNo");
		JSONObject user = request.optJSONObject("User");
		String email = user == null ? "" : user.optString("Email");
		String[] event = _issued.get(eventSeqNo);

		JSONObject reward = event == null || !event[0].equals(key) ? null : findReward(rewards, event[2]);
		if (reward == null) {
			return refusal("This reward was not issued to this app.");
		}
		if (!_open.contains(eventSeqNo)) {
			return refusal("This reward has already been used.");
		}
		JSONObject overlay = reward.getJSONObject("Overlay");
		boolean needsEmail = overlay.optBoolean("RewardRedeemDialog", true) && !overlay.optBoolean("WebViewDialog", false);
		if (needsEmail && !email.contains("@")) {
			return refusal("A valid e-mail address is needed to send this reward.");
		}
		String stockKey = key + "/" + event[2];
		if (_stock.get(stockKey) <= 0) {
			return refusal("Sorry, " + reward.optString("Title") + " is out of stock.");
		}

		_open.remove(eventSeqNo);
		_stock.put(stockKey, _stock.get(stockKey) - 1);
		if (!email.isEmpty()) {
			_lastEmail.put(key + "/" + event[1], email);
		}
		boolean stockRemains = false;
		for (int i = 0; i < rewards.length(); i++) {
			stockRemains |= _stock.get(key + "/" + rewards.getJSONObject(i).getString("Id")) > 0;
		}
		String message = email.isEmpty()
				? reward.optString("Title") + " is yours."
				: reward.optString("Title") + " is on its way to " + email + ".";
		return new JSONObject()
				.put("RewardRedeemed", true)
				.put("RewardRedeemUserTitle", "Congratulations!")
				.put("RewardRedeemUserMessage", message)
				.put("Action", new JSONObject().put("RequestNewReward", stockRemains));
	}

	private JSONObject discard(JSONObject request) throws JSONException {
		String eventSeqNo = request.optString("EventSeqNo");
		String[] event = _issued.get(eventSeqNo);
		boolean discarded = event != null && event[0].equals(request.optString("APIKey")) && _open.remove(eventSeqNo);
		return new JSONObject().put("RewardDiscarded", discarded);
	}

	private static JSONObject findReward(JSONArray rewards, String id) throws JSONException {
		for (int i = 0; rewards != null && i < rewards.length(); i++) {
			if (rewards.getJSONObject(i).getString("Id").equals(id)) {
				return rewards.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject refusal(String why) throws JSONException {
		return new JSONObject()
				.put("RewardRedeemed", false)
				.put("RewardRedeemUserTitle", "Not redeemed")
				.put("RewardRedeemUserMessage", why);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
