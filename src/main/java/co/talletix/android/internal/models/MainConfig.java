/*
 * Keeps the SDK's theme settings, which are hex colour strings and image URLs, as one shared
 * instance backed by the app's default SharedPreferences. getInstance builds it once and loads the
 * stored values. sendNewConfig takes a server JSON object; when its UpdateConfig flag is true, it
 * copies the values into the fields, saveNewConfig writes the non-empty ones together with the
 * version, and loadNewConfig reads everything back. The colour getters turn the stored strings
 * into packed ARGB ints with Color.parseColor, which throws IllegalArgumentException for a string
 * it cannot parse, such as an empty one.
 */
package co.talletix.android.internal.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONObject;

public class MainConfig {

	/**
	 * Version carried by the last server config that sendNewConfig accepted. It stays 0 until a
	 * positive NewConfigVersion is read, and saveNewConfig writes nothing while it is 0.
	 */
	private int _newConfigVersion;
	/**
	 * Flag from the most recent sendNewConfig call, reported by updateConfig(); false before any
	 * call.
	 */
	private boolean _updateConfig;
	private String _ribbonUrl;
	private String _ribbonLine1TextColor;
	private String _ribbonLine2TextColor;
	private String _closeButtonUrl;
	private String _locationButtonUrl;
	private String _merchantTextColor;
	private String _merchantPanelColor;
	private String _optionTextColor;
	private String _optionPanelColor;
    private String _optionButtonTextColor;
    private String _optionButtonPanelColor;
    private String _optionRedeemEmailPanelColor;
    private String _optionErrorTextColor;
    private String _giftButtonUrl;
    private String _talletixLogoUrl;
	/**
	 * Version last stored in preferences; loadNewConfig reads it with 0 when none has been saved.
	 */
	private int _currentConfig;
    /**
     * Context used for every preference read and write; it is the one passed to the first
     * getInstance call.
     */
    private Context sdk_context;
    
    private MainConfig(Context context){
    	sdk_context = context;
    	loadNewConfig();
    }

    private static MainConfig instance;

    /**
     * Later calls return the existing instance and ignore their context argument, so the first
     * caller's context is the one kept for good.
     */
    public static MainConfig getInstance(Context context){
    	if (instance == null)
    	{
    		instance = new MainConfig(context);
    	}
    	return instance;
    }
    
    /**
     * Returns null until getInstance has run at least once, so it can only be used after that
     * point.
     */
    public static MainConfig getInstanceNoContext(){
    	return instance;
    }
    
    /**
     * Only the UpdateConfig flag is recorded unless it is true. Missing string keys become empty
     * strings, which saveNewConfig treats as keeping the stored value; the fields are then reloaded
     * from what is stored.
     */
    public void sendNewConfig(JSONObject config) {
    	// A missing or false UpdateConfig leaves every field as it was, so a server reply without
    	// a new config changes nothing here.
    	_updateConfig = config.optBoolean("UpdateConfig", false);
    	if (_updateConfig){
	    	// optInt yields 0 when the key is absent. saveNewConfig then skips every write, and
	    	// the reload that follows replaces all the values just read with the stored ones.
	    	_newConfigVersion = config.optInt("NewConfigVersion");
	    	_ribbonUrl = config.optString("RibbonUrl", "");
	    	_ribbonLine1TextColor = config.optString("RibbonLine1TextColor", "");
	    	_ribbonLine2TextColor = config.optString("RibbonLine2TextColor", "");
	    	_closeButtonUrl = config.optString("CloseButtonUrl", "");
	    	_locationButtonUrl = config.optString("LocationButtonUrl", "");
	    	_merchantTextColor = config.optString("MerchantTextColor", "");
	    	_merchantPanelColor = config.optString("MerchantPanelColor", "");
	    	_optionTextColor  = config.optString("OptionTextColor", "");
	    	_optionPanelColor = config.optString("OptionPanelColor", "");
            _optionButtonTextColor = config.optString("OptionButtonTextColor", "");
            _optionButtonPanelColor = config.optString("OptionButtonPanelColor", "");
            _optionRedeemEmailPanelColor = config.optString("OptionRedeemEmailPanelColor", "");
            _optionErrorTextColor = config.optString("OptionErrorTextColor", "");
            _giftButtonUrl = config.optString("GiftButtonUrl", "");
            _talletixLogoUrl = config.optString("TalletixLogoUrl", "");
	    	saveNewConfig();
	    	loadNewConfig();
    	}
    }

	/**
	 * Set by loadNewConfig from preferences, and by saveNewConfig when it stores a positive
	 * version.
	 */
	public int getCurrentConfig() {
		return _currentConfig;
	}
	
	/**
	 * Defaults apply only to keys never saved, for example "#ffffff" for both ribbon text lines.
	 * Key names, including "talletix_ribbonulr" and "talletix_optionbuttoncolor", must match
	 * saveNewConfig exactly or saved values are not found.
	 */
	public void loadNewConfig(){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sdk_context);
		// This key is only written by saveNewConfig for a positive version, so 0 here means no
		// server config has been stored yet.
		_currentConfig = prefs.getInt("talletix_configversion",0);
		_ribbonUrl = prefs.getString("talletix_ribbonulr", "");
    	_ribbonLine1TextColor = prefs.getString("talletix_ribbonline1textcolor", "#ffffff");
    	_ribbonLine2TextColor = prefs.getString("talletix_ribbonline2textcolor", "#ffffff");
    	_closeButtonUrl = prefs.getString("talletix_closebuttonurl", "");
    	_locationButtonUrl = prefs.getString("talletix_locationbuttonurl", "");
    	_merchantTextColor = prefs.getString("talletix_merchanttextcolor", "");
    	_merchantPanelColor = prefs.getString("talletix_merchantpanelcolor", "#000000");
    	_optionTextColor = prefs.getString("talletix_optiontextcolor", "#212121");
    	_optionPanelColor = prefs.getString("talletix_optionpanelcolor", "#f7f6f2");
        _optionButtonTextColor = prefs.getString("talletix_optionbuttoncolor", "#FFFFFF");
        _optionButtonPanelColor = prefs.getString("talletix_optionbuttonpanelcolor", "#F26522");
        _optionRedeemEmailPanelColor = prefs.getString("talletix_optionredeememailpanelcolor", "#CCCCCC");
        _optionErrorTextColor = prefs.getString("talletix_optionerrortextcolor", "#f15f5f");
        _giftButtonUrl = prefs.getString("talletix_giftbuttonurl", "");
        _talletixLogoUrl = prefs.getString("talletix_dibbzlogourl", "");
	}
	
	/**
	 * All puts go through one editor and are committed synchronously with commit(), so the values
	 * are already stored when sendNewConfig calls loadNewConfig right after.
	 */
	public void saveNewConfig(){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sdk_context);
    	SharedPreferences.Editor editor = prefs.edit();
		// With a version of 0 or less, nothing is put, and the commit below leaves the stored set
		// unchanged.
		if (_newConfigVersion > 0){
			// Set here as well as by the reload, so getCurrentConfig is right even if
			// loadNewConfig is not called afterwards.
			_currentConfig = _newConfigVersion;
			editor.putInt("talletix_configversion", _newConfigVersion);
			// Empty strings are never written, so a key cannot be cleared this way; the earlier
			// stored value, or loadNewConfig's default, stays in effect.
			if (!"".equals(_ribbonUrl)){
				editor.putString("talletix_ribbonulr", _ribbonUrl);
			}
	    	if (!"".equals(_ribbonLine1TextColor)){
	    		editor.putString("talletix_ribbonline1textcolor", _ribbonLine1TextColor);
	    	}
	    	if (!"".equals(_ribbonLine2TextColor)){
	    		editor.putString("talletix_ribbonline2textcolor", _ribbonLine2TextColor);
	    	}
	    	if (!"".equals(_closeButtonUrl)){
	    		editor.putString("talletix_closebuttonurl", _closeButtonUrl);
	    	}
	    	if (!"".equals(_locationButtonUrl)){
	    		editor.putString("talletix_locationbuttonurl", _locationButtonUrl);
	    	}
	    	if (!"".equals(_merchantTextColor)){
	    		editor.putString("talletix_merchanttextcolor", _merchantTextColor);
	    	}
	    	if (!"".equals(_merchantPanelColor)){
	    		editor.putString("talletix_merchantpanelcolor", _merchantPanelColor);
	    	}
	    	if (!"".equals(_optionTextColor)){
	    		editor.putString("talletix_optiontextcolor", _optionTextColor);
	    	}
	    	if (!"".equals(_optionPanelColor)){
	    		editor.putString("talletix_optionpanelcolor", _optionPanelColor);
	    	}
            if (!"".equals(_optionButtonTextColor)){
                editor.putString("talletix_optionbuttoncolor", _optionButtonTextColor);
            }
            if (!"".equals(_optionButtonPanelColor)){
                editor.putString("talletix_optionbuttonpanelcolor", _optionButtonPanelColor);
            }
            if (!"".equals(_optionRedeemEmailPanelColor)){
                editor.putString("talletix_optionredeememailpanelcolor", _optionRedeemEmailPanelColor);
            }
            if (!"".equals(_optionErrorTextColor)){
                editor.putString("talletix_optionerrortextcolor", _optionErrorTextColor);
            }
            if (!"".equals(_giftButtonUrl)){
                editor.putString("talletix_giftbuttonurl", _giftButtonUrl);
            }
            if (!"".equals(_talletixLogoUrl)){
                editor.putString("talletix_dibbzlogourl", _talletixLogoUrl);
            }
			// Logged at info level only when a positive version was stored.
			Log.i("Talletix::MainConfig", "Updated SDK to Config " + String.valueOf(_newConfigVersion));
    	
		}
		editor.commit();
	}

    /**
     * Each colour getter parses its string again on every call. The names describe the default
     * colours only: this one returns whatever OptionButtonTextColor was stored, and "#FFFFFF"
     * gives 0xFFFFFFFF only by default.
     */
    public int getColorWhite() {
        return Color.parseColor(_optionButtonTextColor);
    }

    public int getColorSnowWhite(){
        return Color.parseColor(_optionPanelColor);
    }

    public int getColorAlmostBlack() {
        return Color.parseColor(_optionTextColor);
    }

    public int getColorLightGray() {
        return Color.parseColor(_optionRedeemEmailPanelColor);
    }

    public int getColorTalletixOrange() {
        return Color.parseColor(_optionButtonPanelColor);
    }

    public int getColorMerchantBg() {
        // Example: the default "#000000" parses to 0xFF000000, and the rebuild below turns it into
        // 0xA5000000.
        int tcolor = Color.parseColor(_merchantPanelColor);
        // The parsed alpha is replaced with 165 out of 255, about 65% opacity, while red, green
        // and blue are kept.
        return Color.argb(165, Color.red(tcolor), Color.green(tcolor), Color.blue(tcolor));
    }

	public int getColorRibbonLine1() {
		return Color.parseColor(_ribbonLine1TextColor);
	}

	public int getColorRibbonLine2() {
		return Color.parseColor(_ribbonLine2TextColor);
	}

    public int getColorError() {
        return Color.parseColor(_optionErrorTextColor);
    }

	/**
	 * Reports the flag from the last sendNewConfig, not whether anything was actually saved.
	 */
	public boolean updateConfig() {
		return _updateConfig;
	}

	public int getNewConfigVersion() {
		return _newConfigVersion;
	}

	/**
	 * The URL getters return the loaded value, which is "" when that URL was never stored.
	 */
	public String getRibbonUrl() {
		return _ribbonUrl;
	}

	public String getRibbonLine1TextColor() {
		return _ribbonLine1TextColor;
	}

	public String getRibbonLine2TextColor() {
		return _ribbonLine2TextColor;
	}

	public String getCloseButtonUrl() {
		return _closeButtonUrl;
	}

	public String getLocationButtonUrl() {
		return _locationButtonUrl;
	}
	
	public String getGiftButtonUrl() {
		return _giftButtonUrl;
	}

    public String getTalletixLogoUrl() {
        return _talletixLogoUrl;
    }
	
}
