/*
 * Reads a ribbon's display settings from a server JSON object once, with a default for every key,
 * and keeps them in final fields. Orientation and persistence are kept as raw strings and narrowed
 * to one of the class's two constants each time their getters run.
 */
package co.talletix.android.internal.models;

import org.json.JSONObject;

public class RibbonConfig {

	private final boolean _showRibbon;
	private final String _ribbonImgUrl;
	private final int _numberTextLines;
    private final String _orientation;
	private final String _textLine1;
	private final String _textLine2;
    private final String _persistence;

    /**
     * Defaults apply only to absent keys. With an empty object the ribbon is shown, has 2 text
     * lines, orientation "left", persistence "dynamic" and the built-in English texts. The
     * persistence key is read as spelled, "Persistance".
     */
    public RibbonConfig(JSONObject config) {
        _showRibbon = config.optBoolean("ShowRibbon", true);
        _ribbonImgUrl = config.optString("RibbonImgUrl");
        // optInt also accepts numeric strings, so "3" gives 3, while a non-numeric value gives the
        // default 2.
        _numberTextLines = config.optInt("NumberTextLines", 2);
        _orientation = config.optString("Orientation", NOTIFICATION_DIRECTION_LEFT);
        _textLine1 = config.optString("TextLine1", "You just earned a Talletix reward");
        _textLine2 = config.optString("TextLine2", "Tap to redeem");
        _persistence = config.optString("Persistance", RIBBON_PERSISTENCE_DYNAMIC);
	}

    /**
     * The match is exact and case-sensitive: "left" stays left, while "Left", "" or "top" all
     * become "right".
     */
    public String getNotificationDirection() {
        if (_orientation.equals(NOTIFICATION_DIRECTION_LEFT)){
            return NOTIFICATION_DIRECTION_LEFT;
        }else{
            return NOTIFICATION_DIRECTION_RIGHT;
        }
    }

    /**
     * Only the exact string "dynamic" stays dynamic; every other value, for example "Dynamic",
     * maps to static.
     */
    public String getRibbonPersistence() {
        if (_persistence.equals(RIBBON_PERSISTENCE_DYNAMIC)){
            return RIBBON_PERSISTENCE_DYNAMIC;
        }else{
            return RIBBON_PERSISTENCE_STATIC;
        }
    }

	public boolean showRibbon() {
		return _showRibbon;
	}

	public String getRibbonImgUrl() {
		return _ribbonImgUrl;
	}

	public int getNumberOfTextLines() {
		return _numberTextLines;
	}

	public String getTextLine1() {
		return _textLine1;
	}

	public String getTextLine2() {
		return _textLine2;
	}

    public static final String NOTIFICATION_DIRECTION_RIGHT = "right";
    public static final String NOTIFICATION_DIRECTION_LEFT = "left";
    public static final String RIBBON_PERSISTENCE_STATIC = "static";
    public static final String RIBBON_PERSISTENCE_DYNAMIC = "dynamic";

}
