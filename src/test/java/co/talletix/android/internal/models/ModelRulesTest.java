/*
 * Robolectric tests that pin down the model rules: versioned config updates, reward expiry and
 * availability, request JSON bodies, parcel round trips, ribbon settings, address parsing,
 * location ranking and UTC dates.
 */
package co.talletix.android.internal.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.preference.PreferenceManager;

import co.talletix.android.internal.util.DateUtils;
import co.talletix.android.internal.util.JsonUtil;
import co.talletix.android.internal.util.LocationUtils;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the models and utilities that the SDK's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// MainConfig keeps a static "instance". Nulling it by reflection makes getInstance build a
		// fresh one, so config from one test cannot leak into the next.
		Field instance = MainConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static TalletixReward reward(String json, Location location) throws Exception {
		return new TalletixReward(json, location);
	}

	@Test
	public void mainConfigStoresOnlyAnUpdateWithAVersionAndKeepsWhatIsLeftOut() throws Exception {
		MainConfig config = MainConfig.getInstance(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Neither of the first two updates is stored: one has UpdateConfig false and the other has
		// no NewConfigVersion. So the color key stays absent and the version stays 0.
		config.sendNewConfig(new JSONObject("{\"UpdateConfig\":false,\"NewConfigVersion\":5,\"OptionTextColor\":\"#000001\"}"));
		config.sendNewConfig(new JSONObject("{\"UpdateConfig\":true,\"OptionTextColor\":\"#000002\"}"));
		assertFalse(prefs.contains("talletix_optiontextcolor"));
		assertEquals(0, config.getCurrentConfig());

		// Version 2 sets both colors and version 3 only the text color. Version 3's text color
		// wins, while the merchant color left out of version 3 survives from version 2 and is read
		// back with alpha 165.
		config.sendNewConfig(new JSONObject("{\"UpdateConfig\":true,\"NewConfigVersion\":2,\"OptionTextColor\":\"#000003\",\"MerchantPanelColor\":\"#102030\"}"));
		config.sendNewConfig(new JSONObject("{\"UpdateConfig\":true,\"NewConfigVersion\":3,\"OptionTextColor\":\"#000004\"}"));
		assertEquals(3, config.getCurrentConfig());
		assertEquals(0xff000004, config.getColorAlmostBlack());
		assertEquals(Color.argb(165, 0x10, 0x20, 0x30), config.getColorMerchantBg());
	}

	@Test
	public void rewardExpiresStrictlyAfterItsCacheTimeFromFirstReceipt() throws Exception {
		long now = System.currentTimeMillis();
		// With a 60-second cache time, a reward created 61 s ago is expired but one created
		// exactly 60 s ago is not, so expiry is strictly after the cache time. With a cache time
		// of 0, a reward created at 1 ms is still not expired.
		assertTrue(reward("{\"CacheExpiration\":60,\"CacheDateCreated\":" + (now - 61000) + "}", null).isExpired());
		assertFalse(reward("{\"CacheExpiration\":60,\"CacheDateCreated\":" + (now - 60000) + "}", null).isExpired());
		assertFalse(reward("{\"CacheExpiration\":0,\"CacheDateCreated\":1}", null).isExpired());

		// A reward read without CacheDateCreated stamps one. Reading its JSON again after a pause
		// keeps the first stamp rather than taking a new time.
		TalletixReward first = reward("{\"CacheExpiration\":60}", null);
		long created = new JSONObject(first.toString()).getLong("CacheDateCreated");
		Thread.sleep(5);
		assertEquals(created, new JSONObject(reward(first.toString(), null).toString()).getLong("CacheDateCreated"));
	}

	@Test
	public void rewardThatCannotBeReadIsNotAvailable() {
		// Text that is not JSON yields a reward that is not expired, and a reward marked available
		// but carrying only a ribbon is still not available.
		assertFalse(new TalletixReward("not json").isExpired());
		assertFalse(new TalletixReward("{\"RewardAvailable\":true,\"Ribbon\":{}}").isRewardAvailable());
	}

	@Test
	public void rewardRequestJson() throws Exception {
		// With no location, requestedByUser false and config version 4, the body sets ToCache, an
		// empty DeviceLatitude and the version. The version then survives a parcel round trip.
		TalletixRewardRequestParams params = new TalletixRewardRequestParams(context, null, false, 4);
		JSONObject json = new JSONObject(params.toJsonString());
		assertEquals("example-api-key", json.getString("APIKey"));
		assertEquals(4, json.getInt("ConfigVersion"));
		assertTrue(json.getBoolean("ToCache"));
		assertEquals("", json.getString("DeviceLatitude"));
		assertEquals(0, json.getJSONArray("StageIdentifiers").getInt(0));
		assertEquals("1.0", json.getString("AppVersion"));

		Parcel parcel = Parcel.obtain();
		params.writeToParcel(parcel, 0);
		// Writing leaves the parcel's position at its end, so it is rewound to 0 before CREATOR
		// reads it back.
		parcel.setDataPosition(0);
		assertEquals(4, new JSONObject(TalletixRewardRequestParams.CREATOR.createFromParcel(parcel).toJsonString()).getInt("ConfigVersion"));
	}

	@Test
	public void redeemAndDiscardJson() throws Exception {
		TalletixReward reward = reward("{\"EventSeqNo\":\"1001\"}", null);
		TalletixMetrics metrics = new TalletixMetrics(3.5f);

		// The redeem built without an event id leaves EventID out, while the one built with 0
		// writes 0. A missing location gives an empty DeviceLongitude, and 3.5 s of metrics prints
		// with two decimals.
		JSONObject redeem = new JSONObject(new TalletixRedeemRequestParams(context, reward, "ann@example.com", true, metrics).toJsonString());
		assertFalse(redeem.has("EventID"));
		assertEquals("", redeem.getString("DeviceLongitude"));
		assertTrue(redeem.getJSONObject("User").getBoolean("isGift"));
		assertEquals("3.50", redeem.getJSONObject("Ribbon").getString("TimeUntilTouch"));
		assertTrue(redeem.getString("Time").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
		assertEquals(0, new JSONObject(new TalletixRedeemRequestParams(context, reward, "", false, metrics, 0).toJsonString()).getInt("EventID"));

		// Unlike the redeem, a discard without a location writes DeviceLatitude as JSON null, and
		// with null metrics it has no Ribbon section.
		JSONObject discard = new JSONObject(new TalletixRewardDiscardParams(context, reward, null, 9).toJsonString());
		assertTrue(discard.isNull("DeviceLatitude"));
		assertFalse(discard.has("Ribbon"));
		assertFalse(discard.getBoolean("ExpiredReward"));
		assertEquals(9, discard.getInt("EventID"));
	}

	@Test
	public void metricsKeepEveryFieldThroughAParcel() throws Exception {
		// Every setter is used, so a field dropped from the parcel would change one of the two
		// JSON strings compared below.
		TalletixMetrics metrics = new TalletixMetrics(2f);
		metrics.setTimeUntilRedeem(4f);
		metrics.setLegalShown(true);
		metrics.setGiftAutofilled(true);
		Parcel parcel = Parcel.obtain();
		metrics.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		TalletixMetrics copy = TalletixMetrics.CREATOR.createFromParcel(parcel);
		assertEquals(metrics.getOverlayMetricsJson().toString(), copy.getOverlayMetricsJson().toString());
		assertEquals(metrics.getRibbonMetricsJson().toString(), copy.getRibbonMetricsJson().toString());
	}

	@Test
	public void rewardResultReadsTheRedeemAnswer() throws Exception {
		// RewardRedeemed makes the request successful, and Action.RequestNewReward asks for
		// another try. A title without a message gives an empty user message, and an Action that
		// is a boolean rather than an object does not ask for another try.
		TalletixRewardResult result = new TalletixRewardResult("{\"RewardRedeemed\":true,\"RewardRedeemUserTitle\":\"T\",\"Action\":{\"RequestNewReward\":true}}");
		assertTrue(result.isRequestSuccessful());
		assertTrue(result.shouldTryAgain());
		assertEquals("", result.getUserMessage());
		assertFalse(new TalletixRewardResult("{\"RewardRedeemed\":true,\"Action\":true}").shouldTryAgain());
	}

	@Test
	public void ribbonConfigMapsOrientationAndPersistence() throws Exception {
		// An empty object gives the defaults. A "Left" orientation maps to the right notification
		// direction, and "sticky" gives static persistence.
		RibbonConfig defaults = new RibbonConfig(new JSONObject());
		assertEquals(RibbonConfig.NOTIFICATION_DIRECTION_LEFT, defaults.getNotificationDirection());
		assertEquals(RibbonConfig.RIBBON_PERSISTENCE_DYNAMIC, defaults.getRibbonPersistence());
		assertEquals(2, defaults.getNumberOfTextLines());
		RibbonConfig other = new RibbonConfig(new JSONObject("{\"Orientation\":\"Left\",\"Persistance\":\"sticky\"}"));
		assertEquals(RibbonConfig.NOTIFICATION_DIRECTION_RIGHT, other.getNotificationDirection());
		assertEquals(RibbonConfig.RIBBON_PERSISTENCE_STATIC, other.getRibbonPersistence());
	}

	@Test
	public void storeAddressAndWalkingDistance() throws Exception {
		Address address = JsonUtil.parseAddress(new JSONObject("{\"Latitude\":51.5,\"Longitude\":-0.1,\"AddressLine1\":\"12 Cheapside\",\"DistanceInMinutes\":4.7}"));
		assertEquals(51.5, address.getLatitude(), 0);
		assertEquals("12 Cheapside", address.getAddressLine(0));
		assertEquals("", address.getAddressLine(2));
		assertFalse(JsonUtil.parseAddress(new JSONObject("{\"Latitude\":51.5}")).hasLatitude());

		MainConfig.getInstance(context);
		String available = "{\"RewardAvailable\":true,\"Ribbon\":{},\"Overlay\":{},\"Config\":{},\"Location\":{\"HasLocation\":true,\"DistanceInMinutes\":%s}}";
		// Walking distance is truncated, not rounded: 4.7 minutes reads as "4 mins", and exactly 1
		// gives the singular "1 min".
		assertEquals("4 mins", reward(String.format(available, "4.7"), null).getWalkingDistance());
		assertEquals("1 min", reward(String.format(available, "1"), null).getWalkingDistance());
	}

	@Test
	public void betterLocationRules() {
		// The current fix is network, at 300000 ms, with 50 m accuracy. A fix at 500000 ms is 200
		// s newer, past two minutes, so it wins even at 500 m. A fix at 1 ms is nearly 300 s older
		// and loses despite 10 m. A gps fix at 290000 ms is inside the window and 40 m better, so
		// it wins though older. At 310000 ms and 100 m, 50 m worse but not beyond 200, the network
		// fix wins and the gps fix loses on provider. At 300 m, 250 m worse, the fix loses.
		Location current = location("network", 300000, 50);
		assertFalse(LocationUtils.isBetterLocation(null, current));
		assertTrue(LocationUtils.isBetterLocation(current, null));
		assertTrue(LocationUtils.isBetterLocation(location("network", 500000, 500), current));
		assertFalse(LocationUtils.isBetterLocation(location("network", 1, 10), current));
		assertTrue(LocationUtils.isBetterLocation(location("gps", 290000, 10), current));
		assertTrue(LocationUtils.isBetterLocation(location("network", 310000, 100), current));
		assertFalse(LocationUtils.isBetterLocation(location("gps", 310000, 100), current));
		assertFalse(LocationUtils.isBetterLocation(location("network", 310000, 300), current));
	}

	private static Location location(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void redeemTimeIsUtcWhateverTheLocale() {
		Locale before = Locale.getDefault();
		// A non-US default locale, restored in finally so later tests keep theirs; the expected
		// string is one second after the epoch in UTC.
		Locale.setDefault(new Locale("ar", "EG"));
		try {
			assertEquals("1970-01-01T00:00:01Z", DateUtils.getFormattedDateString(new Date(1000)));
		} finally {
			Locale.setDefault(before);
		}
	}
}
