/*
 * Runs each job of the SDK end to end. The example app starts and the SDK fetches rewards from the
 * local RewardsServer, shows the ribbon and the reward dialog, and sends redeem and discard
 * requests, whose bodies the tests read back from the server. A test picks which reward comes
 * first by restarting the server with some rewards out of stock, because the server skips those.
 * Robolectric shadows set the device side: permissions, location, network and contacts. Nearly
 * every check waits through the base class's waitFor, because the SDK's network work, timers and
 * image loads finish asynchronously on the main looper.
 */
package co.talletix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.talletix.stubs.RewardsServer;

import com.androidquery.util.Constants;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * One test a job of the SDK, each run from the example host app against the rewards server
 * stand-in.
 */
public class TalletixJobsTest extends TalletixTestBase {

	@Test
	public void startSetsUpLocationUpdatesAndReportsTheState() throws Exception {
		// Location updates need the permission and an enabled provider; both are set before the
		// SDK is created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Creating the SDK from a plain activity must not yet register for location updates; only
		// the start done by startApp does.
		Talletix.getInstance(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		startApp();
		waitForStatus(Talletix.STATE_DISPLAYING);
		assertTrue(talletix().isRewardActive());

		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(51.5035);
		here.setLongitude(-0.1190);
		here.setTime(System.currentTimeMillis());
		// The simulated fix must reach the SDK before the next request, which the cancel below
		// triggers.
		shadowOf(locations).simulateLocation(here);
		ribbon().cancel();

		// The second request is the preload that follows the cancel, and it must carry the
		// latitude just simulated.
		JSONObject next = waitForRequests(REQUEST, 2).get(1);
		assertEquals(51.5035, next.getDouble("DeviceLatitude"), 1e-9);
		waitForStatus(Talletix.STATE_PRELOADED);
		assertFalse(talletix().isRewardActive());
	}

	@Test
	public void showRewardFetchesPreloadsAndShowsTheRibbon() throws Exception {
		startApp();
		Dialog ribbon = ribbon();
		assertEquals("You earned a free coffee", text(ribbon, R.id.popupRewardTitle));
		assertEquals(Talletix.STATE_DISPLAYING, talletix().getStatus());
		ribbon.cancel();
		waitForStatus(Talletix.STATE_PRELOADED);

		talletix().showReward(0);
		// EventID 0 is refused with a log message, and the preloaded reward stays unshown; get(0)
		// expects this to be the test's first log under that tag.
		assertEquals("Your EventID has to be and integer bigger then zero.", ShadowLog.getLogsForTag("TalletixSDK").get(0).msg);
		assertEquals(Talletix.STATE_PRELOADED, talletix().getStatus());

		talletix().showReward(7);
		// A preloaded reward is shown at once, with no wait, so the status is DISPLAYING straight
		// after the call.
		assertEquals(Talletix.STATE_DISPLAYING, talletix().getStatus());
		ribbon().cancel();
		// The first discard came from the earlier cancel; the second belongs to this display and
		// must carry its EventID 7.
		assertEquals(7, waitForRequests(DISCARD, 2).get(1).getInt("EventID"));
	}

	@Test
	public void listenerIsToldOfTheFetchAndTheAppDisplaysIt() throws Exception {
		// With the server stopped, the fetch that startApp starts fails and leaves the SDK IDLE.
		server.stop();
		startApp();
		waitFor("the failed first fetch", () -> talletix().getStatus() == Talletix.STATE_IDLE);
		// The new server listens on a new port, and restartServer points the property at it.
		restartServer(RewardsServer.loadData());

		RecordingListener listener = new RecordingListener();
		talletix().showReward(listener);
		waitFor("onRewardFetched", () -> listener.calls.contains("fetched"));
		// When the call starts a fetch from IDLE with a listener, the SDK reports the fetch and
		// keeps the reward PRELOADED without showing a ribbon, so the app decides when to display
		// it.
		assertEquals(Talletix.STATE_PRELOADED, talletix().getStatus());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragment_ribbon_dialog") == null);

		talletix().displayReward();
		assertEquals("You earned a free coffee", text(ribbon(), R.id.popupRewardTitle));
		ribbon().cancel();
		waitFor("onRewardDiscard", () -> listener.calls.contains("discard"));
		// A cancelled ribbon counts as a discard, not as a completion.
		assertFalse(listener.calls.contains("complete"));
	}

	@Test
	public void listenerHearsWhenTheServerHasNoReward() throws Exception {
		// With every reward's stock at 0, the server answers each request with RewardAvailable
		// false.
		restartServer(outOfStock("coffee", "coins", "quiz"));
		startApp();
		// The test expects PRELOADED even though the first answer held no reward.
		waitForStatus(Talletix.STATE_PRELOADED);

		RecordingListener listener = new RecordingListener();
		talletix().showReward(listener);
		waitFor("onRewardNotAvailable", () -> listener.calls.contains("notAvailable"));
		// The second request belongs to this showReward call, which then reports that no reward is
		// available.
		assertEquals(2, server.received(REQUEST).size());
	}

	@Test
	public void untouchedRibbonSlidesOutDiscardsAndPreloadsTheNext() throws Exception {
		startApp();
		Dialog ribbon = ribbon();
		// The first reward's ribbon sits top left and shows its message line.
		assertEquals(Gravity.TOP | Gravity.LEFT, ribbon.getWindow().getAttributes().gravity);
		assertEquals(View.VISIBLE, ribbon.findViewById(R.id.popupRewardMessage).getVisibility());

		// No touch comes, so the ribbon's own timer ends it; waitFor advances the looper clock by
		// 100 ms a pass until the discard arrives.
		JSONObject discard = waitForRequests(DISCARD, 1).get(0);
		assertFalse(ribbon.isShowing());
		// TimeUntilTouch holds the seconds the ribbon stayed untouched as a string, which the test
		// expects to be at least 8.
		assertTrue(Float.parseFloat(discard.getJSONObject("Ribbon").getString("TimeUntilTouch")) >= 8);
		// The server counts EventSeqNo up from 1000, so the first reward issued is "1001".
		assertEquals("1001", discard.getString("EventSeqNo"));

		waitForStatus(Talletix.STATE_PRELOADED);
		talletix().showReward();
		assertEquals(Talletix.STATE_DISPLAYING, talletix().getStatus());
		// The server serves a key's rewards in turn, so the preload holds the second reward.
		assertEquals("500 free coins for you", text(ribbon(), R.id.popupRewardTitle));
		// Showing the preloaded reward sends no request, so the count stays at 2: the first fetch
		// and the preload.
		assertEquals(2, server.received(REQUEST).size());
	}

	@Test
	public void ribbonTapOpensTheRewardDialog() throws Exception {
		Dialog dialog = rewardDialog();
		assertEquals("Well done!", text(dialog, R.id.dialogTopMessage));
		assertEquals("Free coffee", text(dialog, R.id.dialogRewardTitle));
		assertEquals("Send", text(dialog, R.id.dialogRedeemButton));
		assertEquals("Privacy and terms", text(dialog, R.id.dialogPrivacyAndTerms));
		// The image loads asynchronously, so it is waited for and not asserted at once.
		waitFor("the reward image", () -> ((ImageView) dialog.findViewById(R.id.dialogRewardImage)).getDrawable() != null);
		assertEquals(0xff00897b, ((GradientDrawable) dialog.findViewById(R.id.dialogRedeemButton).getBackground()).getColor().getDefaultColor());
		// Tapping the ribbon opens the dialog but must not discard the reward.
		assertTrue(server.received(DISCARD).isEmpty());
	}

	@Test
	public void redeemByEmailChecksTheAddressSendsItAndCompletes() throws Exception {
		Dialog dialog = rewardDialog();
		tap(dialog, R.id.dialogRedeemButton);
		// Both an empty address and one without "@" are refused in the dialog itself, and neither
		// reaches the server.
		assertEquals("Please enter a valid e-mail address.", text(dialog, R.id.dialogFormHelpText));
		setEmail(dialog, "ann.example.com");
		tap(dialog, R.id.dialogRedeemButton);
		assertEquals("Please enter a valid e-mail address.", text(dialog, R.id.dialogFormHelpText));
		assertTrue(server.received(REDEEM).isEmpty());

		setEmail(dialog, "ann@example.com");
		tap(dialog, R.id.dialogRedeemButton);
		// The spinner shows as soon as the tap sends the redeem, before any answer.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogRedeemSpinner).getVisibility());
		JSONObject redeem = waitForRequests(REDEEM, 1).get(0);
		assertEquals("ann@example.com", redeem.getJSONObject("User").getString("Email"));
		assertFalse(redeem.getJSONObject("User").getBoolean("isGift"));
		// Overlay.Shown reports that the dialog was opened before the redeem.
		assertTrue(redeem.getJSONObject("Overlay").getBoolean("Shown"));

		waitFor("the congratulations", () -> dialog.findViewById(R.id.dialogCongratsSection).getVisibility() == View.VISIBLE);
		assertEquals("Congratulations!", text(dialog, R.id.dialogCongratsTitle));
		// The server builds this message from the reward's Title and the e-mail that was sent.
		assertEquals("a free coffee is on its way to ann@example.com.", text(dialog, R.id.dialogCongratsMessage));
		// The server's answer asks for a new reward while any stock remains, so a completed redeem
		// closes the dialog and sends a second request.
		waitFor("the completed cycle", () -> !dialog.isShowing() && server.received(REQUEST).size() == 2);
		// A redeemed reward is not discarded as well.
		assertTrue(server.received(DISCARD).isEmpty());
	}

	@Test
	public void redeemFailureShowsTheErrorAndDiscards() throws Exception {
		Dialog dialog = rewardDialog();
		// The server stops after the dialog has opened, so only the redeem fails to connect.
		server.stop();
		setEmail(dialog, "ann@example.com");
		tap(dialog, R.id.dialogRedeemButton);
		waitFor("the error message", () -> text(dialog, R.id.dialogRedeemingText).equals("Sorry, something went wrong. Please try again later."));
		assertEquals(View.GONE, dialog.findViewById(R.id.dialogRedeemSection).getVisibility());
		// The dialog closes after the error, and with no server reachable nothing is preloaded,
		// which leaves the SDK IDLE.
		waitFor("the discarded reward", () -> !dialog.isShowing() && talletix().getStatus() == Talletix.STATE_IDLE);
	}

	@Test
	public void closeButtonDiscardsAndClosesTheDialog() throws Exception {
		Dialog dialog = rewardDialog();
		tap(dialog, R.id.dialogCloseButton);
		// The close button sends the discard for the shown reward, "1001".
		assertEquals("1001", waitForRequests(DISCARD, 1).get(0).getString("EventSeqNo"));
		waitFor("the closed dialog", () -> !dialog.isShowing());
		waitForStatus(Talletix.STATE_PRELOADED);

		RecordingListener listener = new RecordingListener();
		// From PRELOADED, a call with a listener shows the ribbon, unlike the fetch from IDLE in
		// listenerIsToldOfTheFetchAndTheAppDisplaysIt.
		talletix().showReward(listener);
		tap(tapRibbon(), R.id.dialogCloseButton);
		waitFor("onRewardDiscard", () -> listener.calls.contains("discard"));
	}

	@Test
	public void redeemMarksTheContactPickedAsAGift() throws Exception {
		// The contact list needs READ_CONTACTS and the provider below; both are in place before
		// the dialog opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		FakeContacts.install();
		Dialog dialog = rewardDialog();
		tap(dialog, R.id.dialogGiftButton);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogContactsView).getVisibility());
		assertEquals("Send it as a gift", text(dialog, R.id.contact_slider_title));

		ListView contacts = (ListView) dialog.findViewById(R.id.contactListView);
		// Contacts load asynchronously; FakeContacts answers every query with one row.
		waitFor("the contacts", () -> contacts.getAdapter().getCount() == 1);
		// Position 0 and id 1 match the single row, whose _id is 1.
		contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 1);
		assertEquals(View.GONE, dialog.findViewById(R.id.dialogContactsView).getVisibility());
		assertEquals("bea@example.com", text(dialog, R.id.dialogEmailEditText));

		tap(dialog, R.id.dialogRedeemButton);
		JSONObject redeem = waitForRequests(REDEEM, 1).get(0);
		assertTrue(redeem.getJSONObject("User").getBoolean("isGift"));
		// Choosing a contact fills the address, which marks the redeem as a gift and reports it as
		// autocompleted.
		assertTrue(redeem.getJSONObject("Overlay").getBoolean("GiftAutocomplete"));
		waitFor("the completed cycle", () -> !dialog.isShowing());
	}

	@Test
	public void mapButtonShowsTheNearestStore() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Dialog dialog = rewardDialog();
		// The map button is shown only in the test that grants coarse location.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogMapButton).getVisibility());
		tap(dialog, R.id.dialogMapButton);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogMapContainer).getVisibility());
		assertEquals("12 Cheapside", text(dialog, R.id.mapSliderTextLine1));
		assertEquals("EC2V 6AA", text(dialog, R.id.mapSliderTextLine3));
		// The map image's requested URL is read from the tag that AQuery stores under TAG_URL; its
		// center is the store that the server's nearestStore picked.
		assertTrue(String.valueOf(dialog.findViewById(R.id.dialogMapImage).getTag(Constants.TAG_URL))
				.contains("center=51.5145,-0.0945"));

		tap(dialog, R.id.dialogMapCloseButton);
		assertEquals(View.GONE, dialog.findViewById(R.id.dialogMapContainer).getVisibility());
	}

	@Test
	public void termsLineOpensTheTermsPanel() throws Exception {
		Dialog dialog = rewardDialog();
		tap(dialog, R.id.dialogPrivacyAndTerms);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogTermsView).getVisibility());
		// The server puts its own base URL in place of each "{server}" in its data, so the terms
		// URL is built from the same base.
		assertEquals(server.getBaseUrl() + "/terms.html",
				shadowOf((WebView) dialog.findViewById(R.id.dialogTermsWebView)).getLastLoadedUrl());
		tap(dialog, R.id.dialogTermsCloseButton);
		assertEquals(View.GONE, dialog.findViewById(R.id.dialogTermsView).getVisibility());
	}

	@Test
	public void appStoreButtonRedeemsOpensTheStoreAndCompletes() throws Exception {
		// With the first reward out of stock, the second one is served first.
		restartServer(outOfStock("coffee"));
		startApp();
		Dialog ribbon = ribbon();
		// This reward's ribbon sits top right and hides its message line.
		assertEquals(Gravity.TOP | Gravity.RIGHT, ribbon.getWindow().getAttributes().gravity);
		assertEquals(View.GONE, ribbon.findViewById(R.id.popupRewardMessage).getVisibility());
		Dialog dialog = tapRibbon();
		assertEquals("Get the game", text(dialog, R.id.dialogSingleButton));

		tap(dialog, R.id.dialogSingleButton);
		assertEquals("market://details?id=com.example.blockquest",
				shadowOf(activity).getNextStartedActivity().getDataString());
		// Opening the store is also sent as a redeem, with ButtonUrlTouch set.
		assertTrue(waitForRequests(REDEEM, 1).get(0).getJSONObject("Overlay").getBoolean("ButtonUrlTouch"));
		waitFor("the completed cycle", () -> !dialog.isShowing() && server.received(REQUEST).size() == 2);
	}

	@Test
	public void webViewRewardUsesTheJavascriptBridge() throws Exception {
		// With the first two rewards out of stock, only the third, a web view reward, is served.
		restartServer(outOfStock("coffee", "coins"));
		startApp();
		Dialog dialog = shownDialog("fragment_reward_dialog");
		// A web view reward hides the dialog's own content and loads its page.
		assertEquals(View.GONE, dialog.findViewById(R.id.dialogMainContent).getVisibility());
		WebView web = (WebView) dialog.findViewById(R.id.dialogWebView);
		assertEquals(server.getBaseUrl() + "/webview.html", shadowOf(web).getLastLoadedUrl());

		tap(dialog, R.id.dialogWebViewCancelButton);
		waitForRequests(DISCARD, 1);
		waitForStatus(Talletix.STATE_PRELOADED);

		talletix().showReward();
		// The only reward in stock is served again, so the next dialog is again a web view.
		Dialog next = shownDialog("fragment_reward_dialog");
		Object bridge = shadowOf((WebView) next.findViewById(R.id.dialogWebView)).getJavascriptInterface("Android");
		// The bridge is reached through the name "Android" that the SDK registered, and its class
		// is not typed here, so its method is called by reflection as the page's script would call
		// it.
		bridge.getClass().getMethod("redeemDialog").invoke(bridge);
		waitFor("the redeem", () -> server.received(REDEEM).size() == 1);
		waitFor("the closed dialog", () -> !next.isShowing());
	}

	@Test
	public void webViewLoadErrorsShowTheErrorAndDiscard() throws Exception {
		restartServer(outOfStock("coffee", "coins"));
		startApp();
		Dialog dialog = shownDialog("fragment_reward_dialog");
		WebView web = (WebView) dialog.findViewById(R.id.dialogWebView);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", server.getBaseUrl() + "/webview.html");
		// An error for a second resource follows the one for the page; the message must still show
		// after both.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", server.getBaseUrl() + "/favicon.ico");
		assertEquals("No connection. Please try again later.", text(dialog, R.id.dialogWebViewLoadingMessage));
		// After the error, the reward is discarded and the next one is requested.
		waitFor("the discarded reward", () -> !dialog.isShowing() && server.received(REQUEST).size() == 2);
	}

	@Test
	public void webViewRewardWithoutNetworkShowsTheErrorAndDiscards() throws Exception {
		restartServer(outOfStock("coffee", "coins"));
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		startApp();
		Dialog dialog = shownDialog("fragment_reward_dialog");
		assertEquals("No connection. Please try again later.", text(dialog, R.id.dialogWebViewLoadingMessage));
		waitFor("the discarded reward", () -> !dialog.isShowing() && server.received(REQUEST).size() == 2);
	}

	@Test
	public void serverThemeIsStoredSentAndUsed() throws Exception {
		startApp();
		Dialog ribbon = ribbon();
		// The ribbon's colors and artwork come from the theme in the server's Config.
		assertEquals(0xfffff3e0, ((TextView) ribbon.findViewById(R.id.popupRewardMessage)).getCurrentTextColor());
		assertEquals(server.getBaseUrl() + "/images/ribbon.png",
				ribbon.findViewById(R.id.popupRibbonLeftArtwork).getTag(Constants.TAG_URL));
		// The theme's version is stored in the default shared preferences as soon as the first
		// answer arrives.
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt("talletix_configversion", 0));

		ribbon.cancel();
		List<JSONObject> requests = waitForRequests(REQUEST, 2);
		// The first request sends version 0 and gets the whole theme; the second sends 3, which is
		// not older than the server's, so that answer carries no update.
		assertEquals(0, requests.get(0).getInt("ConfigVersion"));
		assertEquals(3, requests.get(1).getInt("ConfigVersion"));
		waitForStatus(Talletix.STATE_PRELOADED);
		// The stored panel color is expected once the preload has finished.
		assertEquals("#263238", PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("talletix_merchantpanelcolor", ""));
	}

	/** A contacts provider holding one contact's e-mail. */
	public static class FakeContacts extends ContentProvider {
		/**
		 * Registers the provider under the contacts authority, so the SDK's contact queries reach
		 * it.
		 */
		static void install() {
			Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The query ignores its URI, projection, selection and order, so every query gets the
			// same single row; data1 is the column that holds an e-mail address in
			// ContactsContract's data rows.
			MatrixCursor cursor = new MatrixCursor(
					new String[] { "_id", "display_name", "photo_id", "data1", "contact_id" });
			cursor.addRow(new Object[] { 1, "Bea", null, "bea@example.com", 1 });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes are not supported: they change nothing and report nothing done.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void setEmail(Dialog dialog, String email) {
		((EditText) dialog.findViewById(R.id.dialogEmailEditText)).setText(email);
	}
}
