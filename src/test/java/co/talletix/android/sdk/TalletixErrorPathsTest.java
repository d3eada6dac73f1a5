/*
 * Checks how the SDK copes when it is called in the wrong state, when a preloaded reward has
 * expired, and when the server answers with an HTML body or an HTTP error status. Most tests run
 * the example app against the RewardsServer that the base class starts. The error tests instead
 * point the SDK at a second local HTTP server, through the same talletix.server property, and that
 * server answers every request in the same way.
 */
package co.talletix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.widget.EditText;

import co.talletix.android.internal.data.exceptions.ConnectionException;
import co.talletix.android.internal.network.NetworkConnection;
import co.talletix.stubs.RewardsServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The state rules, reward expiry and the error paths that the jobs rest on.
 */
public class TalletixErrorPathsTest extends TalletixTestBase {

	/**
	 * JUnit makes a new test instance for each test, so this server and its hit count belong to
	 * one test, and the count starts at 0 each time.
	 */
	private HttpServer broken;
	private final AtomicInteger brokenHits = new AtomicInteger();

	@After
	public void stopBrokenServer() {
		if (broken != null) {
			broken.stop(0);
		}
	}

	/** Points the SDK at a server that answers every request with this status and a body that is not JSON. */
	private void useBrokenServer(int status) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the property.
		broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		broken.createContext("/", exchange -> {
			brokenHits.incrementAndGet();
			byte[] body = "<html>Service unavailable</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		broken.start();
		// Replaces the address that the base class set for its RewardsServer, so the SDK's later
		// requests come here; the base class clears the property after each test.
		System.setProperty("talletix.server", "http://127.0.0.1:" + broken.getAddress().getPort());
	}

	@Test
	public void showRewardDuringAFetchOrADisplayIsIgnored() throws Exception {
		startApp();
		talletix().showReward();
		// The showReward from startApp has reached DISPLAYING, so this second call must be ignored
		// and must send no request.
		waitForStatus(Talletix.STATE_DISPLAYING);
		talletix().showReward();
		assertEquals(1, server.received(REQUEST).size());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TalletixSDK");
		assertEquals("showReward was called while SDK is already displaying a reward", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void expiredPreloadedRewardIsFetchedAnew() throws Exception {
		JSONObject data = RewardsServer.loadData();
		JSONArray rewards = data.getJSONObject("ApiKeys").getJSONArray("example-api-key");
		// Each reward gets CacheExpiration 1, which the server returns with every reward it
		// issues.
		for (int i = 0; i < rewards.length(); i++) {
			rewards.getJSONObject(i).put("CacheExpiration", 1);
		}
		restartServer(data);
		startApp();
		ribbon().cancel();
		waitForStatus(Talletix.STATE_PRELOADED);

		// 2100 ms of real time is expected to outlast an expiry of 1; the looper is not run
		// meanwhile.
		Thread.sleep(2100);
		talletix().showReward();
		// FETCHING right after the call shows that the expired preloaded reward was dropped
		// instead of shown.
		assertEquals(Talletix.STATE_FETCHING, talletix().getStatus());
		waitForStatus(Talletix.STATE_DISPLAYING);
		// 3 requests are the fetch at start, the preload after the cancel, and the new fetch for
		// the expired reward.
		assertEquals(3, server.received(REQUEST).size());
	}

	@Test
	public void rewardThatIsNotJsonEndsTheFetch() throws Exception {
		useBrokenServer(200);
		startApp();
		// A 200 answer with an HTML body must end the fetch in IDLE after exactly one request,
		// with no ribbon shown.
		waitFor("the answered fetch", () -> brokenHits.get() == 1 && talletix().getStatus() == Talletix.STATE_IDLE);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_ribbon_dialog"));

		RecordingListener listener = new RecordingListener();
		talletix().showReward(listener);
		waitFor("onRewardNotAvailable", () -> listener.calls.contains("notAvailable"));
		assertFalse(listener.calls.contains("complete"));
	}

	@Test
	public void redeemAnsweredWithoutJsonShowsTheError() throws Exception {
		Dialog dialog = rewardDialog();
		// The server is swapped only after the dialog is open, so the redeem request is the only
		// one that gets the HTML answer.
		useBrokenServer(200);
		((EditText) dialog.findViewById(R.id.dialogEmailEditText)).setText("ann@example.com");
		tap(dialog, R.id.dialogRedeemButton);
		waitFor("the error message", () -> text(dialog, R.id.dialogRedeemingText).equals("Sorry, something went wrong. Please try again later."));
		waitFor("the discarded reward", () -> !dialog.isShowing());
	}

	@Test
	public void httpErrorStatusIsAConnectionErrorWithItsCode() throws Exception {
		useBrokenServer(503);
		// The URL given here is not the one that answers; the hit count asserted below expects the
		// talletix.server property to send the request to the broken server.
		NetworkConnection connection = new NetworkConnection(RuntimeEnvironment.getApplication(), "https://api.rewards-sdk.example/reward/request/v/2");
		connection.setPostText("{}", NetworkConnection.Method.POST);
		try {
			connection.execute();
			fail("An HTTP error status must throw");
		} catch (ConnectionException e) {
			assertEquals(503, e.getStatusCode());
		}
		assertEquals(1, brokenHits.get());
	}
}
