/*
 * Static accessors for the app's user settings, all kept in the preference file returned by
 * PreferenceBase.getSharedPreferences(). Text colour, text size and smiley size are stored by enum
 * constant name and read back with valueOf, so a stored string must match a constant exactly.
 * Colours pass through the API as colour resource ids and are mapped to and from TextColor on each
 * read and write. Every setter writes with commit(), which saves synchronously before returning.
 */
package com.galrivia.emojidom.preferences;

import android.content.SharedPreferences;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.utils.LogUtils;

import org.slf4j.Logger;

public class AppSettings extends PreferenceBase {
	
	

	/**
	 * Keys under which values are saved; renaming one leaves anything already stored under the old
	 * key unread.
	 */
	public final static String PREF_FONT = "pref_font";
	public final static String PREF_TEXT_COLOR_ENUM = "pref_text_color_enum";
	public final static String PREF_TEXT_SIZE = "pref_text_size";
	public final static String PREF_SMILEYS_SIZE = "pref_smileys_size";

	public final static String PREF_HD_STICKERS_ENABLED = "pref_hd_stickers_enabled";
	public final static String PREF_HD_STICKERS_SETTING_VISIBLE = "pref_hd_stickers_setting_visible";
	public final static String PREF_HD_STICKERS_WITH_PURCHASES = "pref_hd_stickers_with_purchases";
    public final static String PREF_COINS_NOTIFICATION_ENABLED = "pref_notifications_enabled";
    public final static String PREF_NEW_MEDIA_NOTIFICATION_AVAILABLE = "pref_new_media_notification_available";

	public final static String PREF_DEBUG = "pref_debug";
	public final static String PREF_ADULT_PLUGIN = "pref_adult_plugin";
	public final static String PREF_ABOUT = "pref_about";
	public final static String PREF_SEND_LOGS = "pref_send_logs";
	public final static String PREF_HD_STICKERS_WITH_PURCHASES_XML = "pref_hd_stickers_with_purchases_xml";
	public final static String PREFERENCE_CATEGORY = "preference_category";

	private static Logger sLogger = LogUtils.getLogger(AppSettings.class.getSimpleName());

	protected AppSettings() { }



	/**
	 * Returns name of font type, set in application settings
	 * @return font type name
	 */
	public static String getFontType(){
		// The stored string is returned unchecked; when nothing is saved the default is
		// ROBOTO_BLACK's name, "roboto_black", not the constant name.
		return getSharedPreferences().getString(PREF_FONT, FontType.ROBOTO_BLACK.getName());
	}
	public static void setFontType(String type){

		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(PREF_FONT, type);
		editor.commit();
	}

	
	
	/**
	 * Returns color, set in application settings
	 * @return {@link Integer} color id.
	 */
	public static int getTextColor(){
		// Stored as the constant name and converted back to its colour resource id; a string that
		// names no TextColor makes valueOf throw IllegalArgumentException.
		String strColor = getSharedPreferences().getString(PREF_TEXT_COLOR_ENUM, TextColor.BLUE.name());
		return TextColor.valueOf(strColor).getColor();
	}
	public static void setTextColor(int color){

		SharedPreferences.Editor editor = getSharedPreferences().edit();
		// Maps the resource id back to its constant, so an id matching no colour is saved as BLUE.
		editor.putString(PREF_TEXT_COLOR_ENUM, TextColor.findByColor(color).name());
		editor.commit();
	}

	
	
	/***
	 * Returns text size, set in application settings
	 * @return text size
	 */
	public static float getTextSize(){
		
		String stringValue = getSharedPreferences().getString(PREF_TEXT_SIZE, TextSize.MEDIUM.name());
		// valueOf needs an exact constant name: a stored "BIG" yields 37, while an unknown string
		// throws IllegalArgumentException.
		return TextSize.valueOf(stringValue).size;
	}

	public static TextSize getTextSizeEnum(){
        return TextSize.valueOf(getSharedPreferences().getString(PREF_TEXT_SIZE, TextSize.MEDIUM.name()));
    }

    /**
     * Takes a TextSize constant name rather than a number, since both getters parse the stored
     * text with valueOf.
     */
    public static void setTextSize(String value){

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PREF_TEXT_SIZE, value);
        editor.commit();
    }
	
	
	/***
	 * Returns smiley size, set in application settings
	 * @return smiley size
	 */
	public static float getSmileySizeFactor(){

		String stringValue = getSharedPreferences().getString(PREF_SMILEYS_SIZE, SmileySize.MEDIUM.name());
		// A stored "SMALL" yields 0.56; the default MEDIUM yields 0.75.
		return SmileySize.valueOf(stringValue).factor;
	}

    public static SmileySize getSmileySizeEnum(){

        return SmileySize.valueOf(getSharedPreferences().getString(PREF_SMILEYS_SIZE, SmileySize.MEDIUM.name()));
    }

    /**
     * Like setTextSize, this expects a constant name, here of SmileySize.
     */
    public static void setSmileySize(String value){

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PREF_SMILEYS_SIZE, value);
        editor.commit();
    }

	public static void setHdStickersEnabled(boolean enabled) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREF_HD_STICKERS_ENABLED, enabled);
		editor.commit();
	}
	public static boolean isHdStickersEnabled(){
		// always enabled, the stored setting is ignored
		return true;
	}



	/**
	 * Set that setting for HD stickers visible now
	 */
	public static void setHdStickersSettingVisible() {
		// Only ever writes true, and the getter defaults to false, so this records a one-way
		// change.
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREF_HD_STICKERS_SETTING_VISIBLE, true);
		editor.commit();
	}
	public static boolean isHdStickersSettingVisible(){
		return getSharedPreferences().getBoolean(PREF_HD_STICKERS_SETTING_VISIBLE, false);
	}

	/**
	 * Writes the same key that shouldHdStickersBeLoadedWithSd reads.
	 */
	public static void setLoadHdStickersWihtPurchases(boolean isWithSD) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREF_HD_STICKERS_WITH_PURCHASES, isWithSD);
		editor.commit();
	}

	/***
	 * Stored in setting "pref_hd_stickers_with_purchases", false by default
	 * @return stored value of the setting
	 */
	public static boolean shouldHdStickersBeLoadedWithSd() {
		return getSharedPreferences().getBoolean(PREF_HD_STICKERS_WITH_PURCHASES, false);
	}

    /**
     * The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
     */
    public static void setCoinsNotificationEnabled(Boolean enable) {

        sLogger.debug("Save to preferences: coins notification enabled = {}", enable);

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_COINS_NOTIFICATION_ENABLED, enable);
        editor.commit();
	}

	public static Boolean isCoinsNotificationEnabled() {

	    boolean enabled = getSharedPreferences().getBoolean(PREF_COINS_NOTIFICATION_ENABLED, false);

		sLogger.debug("Preferences: coins notification enabled = {}", enabled);
		return enabled;
	}

	public static boolean isNewMediaNotificationAvailable() {

		// Defaults to true when never saved, unlike coins notifications, which default to false.
		boolean enabled = getSharedPreferences().getBoolean(AppSettings.PREF_NEW_MEDIA_NOTIFICATION_AVAILABLE, true);

		sLogger.debug("Preferences: new media notification enabled = {}", enabled);
		return enabled;
	}

	public static void setNewMediaNotificationAvailable(Boolean enable) {

		sLogger.debug("Save to preferences: new media notification enabled = {}", enable);

		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(AppSettings.PREF_NEW_MEDIA_NOTIFICATION_AVAILABLE, enable);
		editor.commit();
	}



	
	/**
	 * Saved settings refer to these sizes by constant name, so renaming a constant makes already
	 * stored values fail to parse.
	 */
	public enum TextSize {

		SMALL   (19),
		MEDIUM  (25),
		BIG     (37),
		HUGE    (50);

		public float size;

		TextSize(float size) { this.size = size; }
	}
	
	/**
	 * findByColor scans in declaration order and returns the first constant whose resource id
	 * matches.
	 */
	public enum TextColor {
		
		BLUE (R.color.blue),
		AZURE (R.color.azure),
		PURPLE (R.color.purple),
		GREEN (R.color.green),
		BLACK (android.R.color.black), 
		RED (R.color.red), 
		ROZE (R.color.roze),
		ORANGE (R.color.orange);
			
		private int color;

		TextColor(int color) {
			this.color = color;
		}

		public int getColor() {
			return color;
		}
		
		public static TextColor findByColor(int color){

			for(TextColor c: TextColor.values()){

				if(color == c.color){
					return c;
				}
			}

			// Fallback for an id matching no constant; it is the same colour getTextColor uses
			// when nothing is stored.
			return BLUE;
		}
	}
	
	public enum FontType{

		APPLEBERRY ("appleberry_with_cyrillic"),
		ROBOTO_REGULAR ("roboto_regular"),
		ROBOTO_BOLD_CONDENSED ("roboto_bold_condensed"),
		ROBOTO_BLACK ("roboto_black");

		private String name;

		FontType(String name) { this.name = name; }

		public String getName() { return name; }
	}

	public enum SmileySize {

		SMALL (0.56f),
		MEDIUM (0.75f),
		BIG (0.94f);

		public float factor;

		SmileySize(float factor) { this.factor = factor; }
	}
}
