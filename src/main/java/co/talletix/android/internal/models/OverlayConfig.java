/*
 * Holds the texts, URLs and feature flags for one reward overlay. They are read once from a server
 * JSON object in the constructor and then only exposed, since every field is final. Text keys read
 * with optString come back as an empty string when absent, so these getters do not return null for
 * a missing key. Boolean flags carry their own defaults: GiftDisplay, ShowMerchantBand,
 * RewardRedeemDialog and WebViewShowLoading are on when absent, while the app store, close button,
 * browser button and web view flags are off.
 */
package co.talletix.android.internal.models;

import org.json.JSONObject;

public class OverlayConfig {
	private final String _rewardImgUrl;
	private final String _topMessage;
	private final String _merchantImgUrl;
	private final String _rewardTitleString;
	private final String _rewardTeaserString;
	private final String _privacyMessage;
	private final String _personalMessage;
	private final boolean _giftDisplay;
	private final String _rewardDescriptionString;
	private final boolean _showMerchantBand;
	private final String _legalUrl;
	private final String _legalString;
	private final boolean _rewardRedeemDialog;
	private final String _rewardRedeemButtonString;
	private final String _rewardRedeemEmailDefaultString;
	private final String _redeemingMessage;
	private final String _emailErrorString;
	private final String _errorMessage;
	private final boolean _rewardAppStoreDialog;
	private final String  _rewardAppStoreString;
	private final String _rewardAppStoreAppId;
	private final boolean _rewardCloseButton;
	private final String _rewardCloseButtonString;
	private final boolean _rewardBrowserButtonDialog;
	private final String _rewardBrowserButtonString;
	private final String _rewardBrowserButtonUrl;
    private final String _backString;
    private final String _mapString;
    private final String _contactPickerString;

	private final boolean _rewardWebViewDialog;
    private final String _rewardWebViewURL;
    private final String _rewardWebViewLoadingMessage;
    private final String _rewardWebViewErrorMessage;
    private final boolean _rewardWebViewShowLoading;

	/**
	 * A null config throws NullPointerException at the first optString. Keys are matched
	 * case-sensitively, so "rewardImgUrl" would not fill this field.
	 */
	public OverlayConfig(JSONObject config) {

		_rewardImgUrl = config.optString("RewardImgUrl");
		_topMessage = config.optString("TopMessage");
		_merchantImgUrl = config.optString("MerchantImgUrl");
		_rewardTitleString = config.optString("RewardTitleString");
		_rewardTeaserString = config.optString("RewardTeaserString");
		_privacyMessage = config.optString("PrivacyMessage");
		_personalMessage = config.optString("PersonalMessage");
		// optBoolean also accepts the strings "true" and "false" in any case; any other value
		// falls back to the default given here.
		_giftDisplay = config.optBoolean("GiftDisplay", true);
		_rewardDescriptionString = config.optString("RewardDescriptionString");
		_showMerchantBand = config.optBoolean("ShowMerchantBand", true);
		_legalUrl = config.optString("LegalUrl");
		_legalString = config.optString("LegalString");
		_rewardRedeemDialog = config.optBoolean("RewardRedeemDialog", true);
		_rewardRedeemButtonString = config.optString("RewardRedeemButtonString");
		_rewardRedeemEmailDefaultString = config.optString("RewardRedeemEmailDefaultString");
		_redeemingMessage = config.optString("RedeemingMessage");
		_emailErrorString = config.optString("EmailErrorString");
		_errorMessage = config.optString("ErrorMessage");
		// The app store, close button and browser button options are opt-in: each one needs its
		// flag set to true in the JSON.
		_rewardAppStoreDialog = config.optBoolean("RewardAppStoreDialog", false);
		_rewardAppStoreString = config.optString("RewardAppStoreString");
		_rewardAppStoreAppId = config.optString("RewardAppStoreAppId");
		_rewardCloseButton = config.optBoolean("RewardCloseButton", false);
		_rewardCloseButtonString = config.optString("RewardCloseButtonString");
		_rewardBrowserButtonDialog = config.optBoolean("RewardBrowserButtonDialog",false);
		_rewardBrowserButtonString = config.optString("RewardBrowserButtonString");
		_rewardBrowserButtonUrl = config.optString("RewardBrowserButtonUrl");
        // The web view keys drop the Reward prefix that the field names carry: WebViewDialog,
        // WebViewURL, WebViewLoadingMessage, WebViewErrorMessage and WebViewShowLoading.
        _rewardWebViewDialog = config.optBoolean("WebViewDialog", false);
        _rewardWebViewURL = config.optString("WebViewURL");
        _rewardWebViewLoadingMessage = config.optString("WebViewLoadingMessage");
        _rewardWebViewErrorMessage = config.optString("WebViewErrorMessage");
        // Unlike the other web view options, this one is on unless the JSON sets it to false.
        _rewardWebViewShowLoading = config.optBoolean("WebViewShowLoading", true);
        _mapString = config.optString("MapString");
        _backString = config.optString("BackString");
        _contactPickerString = config.optString("ContactPickerString");
	}

    public String getRewardImgUrl() {
        return _rewardImgUrl;
    }
    /**
     * The flag, its button text and its URL are read independently, so this can be true while
     * getRewardBrowserButtonUrl returns "".
     */
    public boolean showRewardBrowserButtonDialog() {
        return _rewardBrowserButtonDialog;
    }

    public boolean showMerchantBand() {
        return _showMerchantBand;
    }

    /**
     * Does not look at the URL: an absent WebViewURL gives "" from getWebViewURL even when this
     * returns true.
     */
    public boolean showWebView() {
        return _rewardWebViewDialog;
    }

    public String getWebViewURL() {
        return _rewardWebViewURL;
    }

    public String getWebViewLoading() {
        return _rewardWebViewLoadingMessage;
    }

    public String getWebViewError() {
        return _rewardWebViewErrorMessage;
    }

    /**
     * True when WebViewShowLoading is absent.
     */
    public boolean getWebViewShowLoading() {
        return _rewardWebViewShowLoading;
    }

    public String getTopMessage(){
        return _topMessage;
    }

    public boolean rewardRedeemDialog(){
        return _rewardRedeemDialog;
    }

    public String getMerchantImgUrl() {return _merchantImgUrl; }

    public String getEmailErrorString() {
        return _emailErrorString;
    }

    public String getRewardRedeemButtonString() {
        return _rewardRedeemButtonString;
    }

    public String getRewardTitleString() {
        return _rewardTitleString;
    }

    public String getRewardTeaserString() { return _rewardTeaserString;}

    public String getPrivacyMessage() {
        return _privacyMessage;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public String getRewardRedeemEmailDefaultString() {
        return _rewardRedeemEmailDefaultString;
    }

    public String getRedeemingMessage() {
        return _redeemingMessage;
    }

    public String getPersonalMessage() {
        return _personalMessage;
    }

    public String getLegalString() {
        return _legalString;
    }

    /**
     * True when GiftDisplay is absent.
     */
    public boolean displayGift() {
        return _giftDisplay;
    }

    public boolean showRewardAppStoreDialog() {
        return _rewardAppStoreDialog;
    }

    public String getLegalUrl() {
        return _legalUrl;
    }

    public boolean showRewardCloseButton() {
        return _rewardCloseButton;
    }

    public String getRewardDescriptionString() {
        return _rewardDescriptionString;
    }

    public String getRewardBrowserButtonString() {
        return _rewardBrowserButtonString;
    }

    public String getRewardBrowserButtonUrl() {
        return _rewardBrowserButtonUrl;
    }

    public String getRewardCloseButtonString() {
        return _rewardCloseButtonString;
    }

    public String getRewardAppStoreString() {
        return _rewardAppStoreString;
    }

    /**
     * Kept as the raw string from RewardAppStoreAppId, or "" when absent, whatever
     * showRewardAppStoreDialog returns.
     */
    public String getRewardAppStoreAppId() {
        return _rewardAppStoreAppId;
    }

    public String getBackString(){
        return _backString;
    }

    public String getMapString(){
        return _mapString;
    }

    public String getContactPickerString(){
        return _contactPickerString;
    }
}
