/*
 * Gives every test a fresh SDK and a freshly started RewardsServer, runs the example app, and
 * offers helpers that drive and read the SDK's dialogs. startServer clears the SDK's static state
 * and starts the server. A test then calls startApp or rewardDialog, and uses waitFor and its
 * variants, which run the main looper until the SDK reaches a state or the server has seen enough
 * requests. stopServer destroys the activity first and stops the server after it.
 */
package co.talletix.android.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import co.talletix.android.internal.data.RequestManager;
import co.talletix.android.internal.data.RewardManager;
import co.talletix.android.internal.models.MainConfig;
import co.talletix.example.ExampleActivity;
import co.talletix.stubs.RewardsServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the rewards server stand-in for each test and joins the SDK as the example host app does.
 * The SDK's singletons outlive a Robolectric test, so they are cleared before each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TalletixTestBase {

	/**
	 * API paths matching the server's switch in answer, used to read back what each request sent.
	 */
	protected static final String REQUEST = "/reward/request/v/2";
	protected static final String REDEEM = "/reward/redeem/v/2";
	protected static final String DISCARD = "/reward/discard/v/2";

	protected RewardsServer server;
	protected ExampleActivity activity;
	private ActivityController<ExampleActivity> controller;

	@Before
	public void startServer() throws Exception {
		// The field names must match the SDK's static fields; a rename makes getDeclaredField
		// throw, and every test then fails in setup.
		clear(Talletix.class, "instance");
		clear(MainConfig.class, "instance");
		clear(RewardManager.class, "sInstance");
		clear(RequestManager.class, "sInstance");
		// A fixed ANDROID_ID, so every test sees the same device.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		restartServer(RewardsServer.loadData());
	}

	/** Ending the app's activity ends its ribbon's timer, which would outlive the test. */
	@After
	public void stopServer() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		server.stop();
		// Each test sets the property anew through restartServer, so clearing it keeps no address
		// from an earlier test.
		System.clearProperty("talletix.server");
	}

	/** A new stand-in in the old one's place, if any, serving this data. */
	protected void restartServer(JSONObject data) throws Exception {
		if (server != null) {
			server.stop();
		}
		// Port 0 gives a new port each time, which is why the property is reset. The new server
		// starts with fresh stock, EventSeqNo counting from 1000 and empty received lists.
		server = new RewardsServer(data, 0);
		server.start();
		System.setProperty("talletix.server", server.getBaseUrl());
	}

	/** The stand-in's data with the rewards of these ids out of stock. */
	protected static JSONObject outOfStock(String... ids) throws Exception {
		// The server copies each Stock value when it is built, so this data must be passed to
		// restartServer before startApp. Ids that match no reward are ignored.
		JSONObject data = RewardsServer.loadData();
		JSONArray rewards = data.getJSONObject("ApiKeys").getJSONArray("example-api-key");
		for (int i = 0; i < rewards.length(); i++) {
			for (String id : ids) {
				if (rewards.getJSONObject(i).getString("Id").equals(id)) {
					rewards.getJSONObject(i).put("Stock", 0);
				}
			}
		}
		return data;
	}

	/** The example host app, which calls showReward() as it starts. */
	protected ExampleActivity startApp() {
		// setup() runs the activity through create, start and resume; the controller is kept so
		// that stopServer can destroy it.
		controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	protected Talletix talletix() {
		return Talletix.getInstance(activity);
	}

	/** Runs the main looper, with its clock, until the condition holds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Each pass idles the main looper for 100 ms of its clock, then sleeps 20 ms of real time
		// for background network threads. A timer of 8 s therefore needs about 80 passes, well
		// inside the 20 s real-time limit. The condition is checked only after an idle pass.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				return;
			}
		}
		fail("Timed out waiting for " + what);
	}

	protected void waitForStatus(int status) throws Exception {
		waitFor("status " + status, () -> talletix().getStatus() == status);
	}

	protected List<JSONObject> waitForRequests(String path, int count) throws Exception {
		// At least count requests are enough, and all of them are returned, oldest first, so
		// get(1) is the second.
		waitFor(count + " requests at " + path, () -> server.received(path).size() >= count);
		return server.received(path);
	}

	protected Dialog shownDialog(String tag) throws Exception {
		waitFor(tag, () -> {
			DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
			// The fragment can exist before its dialog is created or shown, so all three are
			// checked.
			return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
		});
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	protected Dialog ribbon() throws Exception {
		return shownDialog("fragment_ribbon_dialog");
	}

	/** Taps the ribbon shown, which opens the reward dialog. */
	protected Dialog tapRibbon() throws Exception {
		((View) ribbon().findViewById(R.id.popupRibbon).getParent()).performClick();
		return shownDialog("fragment_reward_dialog");
	}

	/** Shows the first reward and taps its ribbon. */
	protected Dialog rewardDialog() throws Exception {
		startApp();
		return tapRibbon();
	}

	protected static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A missing id fails here with a clear assertion instead of a NullPointerException.
		assertNotNull(view);
		return view.getText().toString();
	}

	protected static void tap(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
	}

	/** Records what the SDK tells a host app's listener. */
	protected static class RecordingListener implements Talletix.RewardListener {
		/**
		 * Callback names in the order the SDK called them.
		 */
		public final List<String> calls = new ArrayList<String>();

		public void onRewardFetched() {
			calls.add("fetched");
		}

		public void onRewardNotAvailable() {
			calls.add("notAvailable");
		}

		public void onRewardComplete() {
			calls.add("complete");
		}

		public void onRewardDiscard() {
			calls.add("discard");
		}
	}

	private static void clear(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		// The field must be static; for an instance field, set(null, ...) throws a
		// NullPointerException.
		field.set(null, null);
	}
}
