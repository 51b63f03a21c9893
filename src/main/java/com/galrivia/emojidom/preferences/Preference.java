/*
 * Keeps the app's persistent flags, counters, prices and small lists as key/value entries in the
 * SharedPreferences store returned by the inherited getSharedPreferences(). Every member is
 * static, and most accessors read or write a single entry with a fixed default. List-valued
 * entries (typed and copied images, order ids, earlier purchased ids, downloaded pack ids) are
 * stored as JSON text through one shared Gson instance. Writers end with Editor.commit(), which
 * writes synchronously on the calling thread, so the next read sees the new value once the setter
 * returns. The class itself holds no state beyond the key constants, the logger and the Gson
 * instance.
 */
package com.galrivia.emojidom.preferences;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.SpanImage;
import com.galrivia.emojidom.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * The protected constructor and the all-static members mean callers use the class only through its
 * static methods, and the backing store comes from PreferenceBase.
 */
public class Preference extends PreferenceBase {

    /**
     * The string values, not the constant names, are the keys persisted on the device. Changing a
     * value orphans whatever was stored under the old string. Several constants map to strings
     * that differ from their names, for example PREF_DEFAULT_IMAGES_COPIED.
     */
    private static final String PREF_TYPED_CONTENT_TEXT = "pref_typed_content_text";
    /**
     * Holds the typed images as a JSON array, written by saveTypedImages and parsed back by
     * getTypedImages.
     */
    private static final String PREF_TYPED_CONTENT_DRAWABLES = "pref_typed_content_drawables";
    private static final String PREF_COPIED_CONTENT_TEXT = "pref_copied_content_text";
    private static final String PREF_COPIED_CONTENT_DRAWABLES = "pref_copied_content_drawables";

    public static final String PREF_NO_ADS_PRICE = "pref_no_ads_price_iab";
    public static final String PREF_COINS_AMOUNT = "pref_coins_amount";
    /**
     * Key behind saveWelcomeMessageDisplayed and isWelcomeMessageDispayed, which store and read
     * true once the welcome message has been shown.
     */
    public static final String PREF_GIFT_NEEDED = "pref_gift_needed";
    public static final String PREF_PACKS_DATA_UPDATE_REQUIRED = "pref_packs_data_update_required";
    public static final String PREF_DEFAULT_IMAGES_DOWNLOADED = "pref_default_downloaded";
    public static final String PREF_ALL_PACK_ICONS_DOWNLOADED = "pref_all_pack_icons_downloaded";
    public static final String PREF_IS_FIRST_APP_LAUNCH = "pref_is_first_app_launch";

    private static final String PREF_WHATS_NEW_DISPLAYED = "pref_whats_new_displayed";
    public static final String PREF_OWNED_IMAGES_LOADED = "pref_owned_images_loaded";
    /**
     * The suffix is part of the stored key. Changing it makes isGroupNamesChanged read false again
     * on every device, because the new key is absent and the default applies.
     */
    public static final String PREF_GROUP_NAMES_CHANGED = "pref_group_names_changed_v53";
    public static final String PREF_GOOGLE_PLAY_SERVICES_AVAILABLE = "pref_google_play_services_available";
    public static final String PREF_GOOGLE_PLAY_SERVICES_DIALOG_SHOWN_AMOUNT = "pref_google_play_services_dialog_shown_amount";
    /**
     * Used only as a prefix: getKeyForGpsEvent appends a status code to build one key per code, so
     * this string is never looked up on its own.
     */
    public static final String GPS = "pref_gps";
    public static final int MAX_GPS_DIALOGS_AMOUNT = 3;
    public static final String PREF_USER_HAS_PURCHASES = "pref_user_has_purchases";
    public static final String PREF_PACK_NAMES_LANG = "pref_pack_names_lang";
    public static final String PREF_DEFAULT_IMAGES_PREPARED = "pref_all_default_images_prepared";
    public static final String PREF_LAST_ACTIVE_TAB_ON_PURCHASE_PAGE = "pref_last_active_tab_on_purchase_page";
    public static final String PREF_DEFAULT_IMAGES_COPIED = "pref_all_default_images_downloaded";
    public static final String PREF_DEFAULT_FAVORITES_RESTORED_AFTER_MIGRATION = "pref_favorites_were_restored";
    public static final String PREF_PURCHASED_FAVORITES_RESTORED_AFTER_MIGRATION = "pref_purchased_favorites_restored_after_migration";
    public static final String PREF_EMAKER_FAVORITES_RESTORED_AFTER_MIGRATION = "pref_emaker_favorites_restored_after_migration";
    private static final String PREF_IS_RATING_INVITATION_ENABLED = "rating_invitation_enabled";
    private static final String PREF_IS_RATING_INVITATION_GOOGLE_PLUS_ENABLED = "rating_invitation_google_plus_enabled";
    public static final String PREF_USER_ACCOUNT = "pref_user_account";
    private static final String PREF_SHARE_COUNT = "share_count";
    public static final String PREF_USAGE_STATS_CHECK_VERIFIED = "pref_usage_stats_check_verified";
    public static final String PREF_USAGE_STATS_CHECK_VERIFICATION_PERFORMED = "pref_usage_stats_check_verification_performed";
    private static final String PREF_DOWNLOAD_GIFTED_MEDIA_AS_ZIP = "pref_download_gifted_media_as_zip";

    // Banner related settings
    public static final String PREF_BANNER_NEEDED_FOR_MAIN_FLOW = "pref_banner_needed_for_main_flow";
    public static final String PREF_BANNER_NEEDED_FOR_IM_FLOW = "pref_banner_needed_for_im_flow";
    public static final String PREF_BANNER_NEEDED_FOR_COLLECTIONS_PAGE = "pref_banner_needed_for_collections_page";
    public static final String PREF_LAUNCH_COUNT_MAIN_FLOW = "pref_launch_count_main_flow";
    public static final String PREF_LAUNCH_COUNT_IM_FLOW = "pref_launch_count_im_flow";
    public static final String PREF_LAUNCH_COUNT_OLD = "pref_launch_count";
    /**
     * Holds a JSON array of integers written by savePurchasedEarlierSmileyIds.
     */
    public static final String PREF_PURCHASED_EARLIER_SMILEY_IDS = "pref_purchased_earlier_smiley_ids";
    public static final String PREF_POPUP_HD_STICKERS_WAS_SHOWN = "pref_popup_hd_stickers_was_shown";
    public static final String PREF_HD_STICKERS_DOWNLOAD = "pref_hd_stickers_download";
    public static final String PREF_PACK_DETAIL_OPEN_COUNT = "pref_pack_detail_open_count";
    public static final String PREF_ACTIVITY_MANAGER_ISSUE_EVENT_SENT = "pref_activity_manager_issue_event_sent";
    /**
     * Holds a JSON int array of pack ids, such as "[3,5,7]". The single-pack setter keeps it
     * sorted, while the bulk setter writes the array exactly as given.
     */
    public static final String PREF_PACK_ZIPS_DOWNLOAD_STATE = "pref_pack_zips_download_state";
    /**
     * Stores a plain boolean read by isPackIconsZipDownloaded, not an array like the pack zips
     * entry above it.
     */
    public static final String PREF_PACK_ICONS_ZIP_DOWNLOAD_STATE = "pref_pack_icons_zip_downloaded";
    private static final String PREF_ADULT_BANNER_DISMISSED = "pref_adult_banner_dismissed";
    private static final String PREF_SHOW_DIALOG_ADULT_PLUGIN = "pref_show_dialog_adult_plugin";

    // Adult Content related
    public static final String PREF_ADULT_CONTENT_AVAILABLE = "pref_adult_content_available";
    // Migration related
    public static final String PREF_MIGRATED_USER = "pref_migrated_from_v1_to_v2";
    // Client specific context
    public static final String PREF_CLIENT_SPECIFIC_STRING = "pref_client_specific_string";

    // In-app product price options
    public static final String PREF_IAB_PRODUCT_PRICE_CURRENCY_CODE = "pref_iab_product_price_currency_code";
    /**
     * Used as a prefix: the SKU is appended to form one key per product, and the currency-code key
     * above works the same way.
     */
    public static final String PREF_IAB_PRODUCT_PRICE_MICROS = "pref_iab_product_price_micros";

    public static final String PREF_OWNERSHIP_INFO_CORRECTED = "pref_ownership_info_corrected";
    public static final String PREF_OWNERSHIP_INFO_CORRECTED_ANOTHER_ATTEMPT = "pref_ownership_info_corrected_another_attempt";

    /**
     * Holds a JSON array of order id strings; addPurchaseOrderId does not check for duplicates.
     */
    private static final String PREF_PURCHASE_ORDER_IDS = "pref_purchase_order_ids";
    public static final String PREF_CHECK_FOR_PACK_ZIPS_DOWNLOAD_PERFORMED = "pref_check_for_pack_zips_download_performed";
    public static final String PREF_CHECK_FOR_PACK_ICONS_ZIP_DOWNLOAD_PERFORMED = "pref_check_for_pack_icons_zip_download_performed";

    public static final String PREF_VERSION_NAME = "pref_version_name";
    public static final String PREF_VERSION_CODE = "pref_version_code";

    /**
     * Unlike the other keys this string is upper case, and it is stored exactly as written.
     */
    private static final String PREF_CHECK_PACK_ZIPS_FOR_ADULT_CONTENT_PERFORMED = "PREF_CHECK_PACK_ZIPS_FOR_ADULT_CONTENT_PERFORMED";

    public static final String PREF_USER_REGISTERED = "pref_user_registered_on_ochat_backend";

    /**
     * getPackNamesLang returns an empty string, not this value, when no language has been saved.
     */
    public static final String DEFAULT_LANG = "en";

    /**
     * Shared logger; many getters below log the value they read at debug level on every call.
     */
    private static Logger sLogger = LogUtils.getLogger(Preference.class.getSimpleName());

    /**
     * One Gson instance is reused by every JSON read and write in this class instead of creating
     * one per call.
     */
    private static Gson GSON = new Gson();

    /**
     * Reads false until changeHdStickersPopUpWasShownStatus stores a value.
     */
    public static boolean isHdStickersPopUpWasShown() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(PREF_POPUP_HD_STICKERS_WAS_SHOWN, false);
    }

    public static void changeHdStickersPopUpWasShownStatus(boolean newStatus) {
        SharedPreferences prefs = getSharedPreferences();
        Editor editor = prefs.edit();
        editor.putBoolean(PREF_POPUP_HD_STICKERS_WAS_SHOWN, newStatus);
        editor.commit();
    }

    /**
     * Overwrites the stored count with the given value. No increment exists for this counter, so
     * callers compute the new count themselves.
     */
    public static void setShareCount(int count) {
        SharedPreferences prefs = getSharedPreferences();
        Editor editor = prefs.edit();
        editor.putInt(PREF_SHARE_COUNT, count);
        editor.commit();
    }

    /**
     * Returns 0 when no share count has been stored.
     */
    public static int getShareCount() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(PREF_SHARE_COUNT, 0);
    }

    /**
     * Stores the flag that isRatingInvitationOnGooglePlayEnabled reads back.
     */
    public static void setRatingInvitationOnGooglePlayEnabled(boolean enabled) {
        SharedPreferences prefs = getSharedPreferences();
        Editor editor = prefs.edit();
        editor.putBoolean(PREF_IS_RATING_INVITATION_ENABLED, enabled);
        editor.commit();
    }

    /**
     * Defaults to true, so the invitation counts as enabled until
     * setRatingInvitationOnGooglePlayEnabled(false) has been stored.
     */
    public static boolean isRatingInvitationOnGooglePlayEnabled() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(PREF_IS_RATING_INVITATION_ENABLED, true);
    }

    /**
     * Stores the flag that isRatingInvitationOnGooglePlusEnabled reads back.
     */
    public static void setRatingInvitationOnGooglePlusEnabled(boolean enabled) {
        SharedPreferences prefs = getSharedPreferences();
        Editor editor = prefs.edit();
        editor.putBoolean(PREF_IS_RATING_INVITATION_GOOGLE_PLUS_ENABLED, enabled);
        editor.commit();
    }

    /**
     * Also defaults to true, independently of the Google Play flag; each invitation is switched
     * off by its own setter.
     */
    public static boolean isRatingInvitationOnGooglePlusEnabled() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(PREF_IS_RATING_INVITATION_GOOGLE_PLUS_ENABLED, true);
    }

    /**
     * The SKU itself is the key, with no prefix, so purchase flags share one namespace with the
     * named keys in this class. A SKU never saved reads false.
     */
    public static boolean isPurchased(String itemSKU) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(itemSKU, false);
    }

    /**
     * Writes under the raw item string that isPurchased reads, then logs after the commit.
     */
    public static void setPurchase(String purchasedItem, boolean isPur) {
        SharedPreferences prefs = getSharedPreferences();
        Editor editor = prefs.edit();
        editor.putBoolean(purchasedItem, isPur);
        editor.commit();
        sLogger.debug("Save to preferences: item {} purchased  = {}", purchasedItem, isPur);
    }

    protected Preference() {
    }

    /**
     * Reads true until updateIsFirstAppLaunch writes false, and no method here sets it back to
     * true.
     */
    public static boolean isFirstAppLaunch() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(PREF_IS_FIRST_APP_LAUNCH, true);
    }

    public static void updateIsFirstAppLaunch() {
        SharedPreferences prefs = getSharedPreferences();
        Editor editor = prefs.edit();
        editor.putBoolean(PREF_IS_FIRST_APP_LAUNCH, false);
        editor.commit();
    }

    /**
     * Returns 0 before the first increment.
     */
    public static int getLaunchCountIMFlow() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(PREF_LAUNCH_COUNT_IM_FLOW, 0);
    }

    /**
     * Reads the current count through getLaunchCountIMFlow and stores count + 1. For example, a
     * stored 4 becomes 5, and with nothing stored the default 0 becomes 1.
     */
    public static void increaseLaunchCountImFlow() {
        SharedPreferences prefs = getSharedPreferences();
        Editor editor = prefs.edit();
        int prefLaunchCount = getLaunchCountIMFlow();
        editor.putInt(PREF_LAUNCH_COUNT_IM_FLOW, prefLaunchCount + 1);
        editor.commit();
    }

    /**
     * Returns 0 before the first increment.
     */
    public static int getLaunchCountMainFlow() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(PREF_LAUNCH_COUNT_MAIN_FLOW, 0);
    }

    /**
     * Same read-then-store-plus-one scheme as the IM counter, but under the main flow key.
     */
    public static void increaseLaunchCountMainFlow() {
        SharedPreferences prefs = getSharedPreferences();
        Editor editor = prefs.edit();
        int prefLaunchCount = getLaunchCountMainFlow();
        editor.putInt(PREF_LAUNCH_COUNT_MAIN_FLOW, prefLaunchCount + 1);
        editor.commit();
    }

    /**
     * Adds the three counters, for example IM 2 + main 5 + old 10 = 17. The old counter is only
     * read in this class, so it contributes whatever is already stored under its key, or 0.
     */
    public static int getLaunchCountTotal() {
        return getLaunchCountIMFlow() + getLaunchCountMainFlow() + getLaunchCountOld();
    }

    /**
     * No method in this class writes this key; it is read only by getLaunchCountTotal and any
     * external callers.
     */
    public static int getLaunchCountOld() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(PREF_LAUNCH_COUNT_OLD, 0);
    }

    /**
     * TYPED CONTENT
     */
    public static void saveTypedText(String msg){
        // Stores the text as given; getTypedText returns it unchanged.
        SharedPreferences prefs = getSharedPreferences();
        Editor editor = prefs.edit();
        editor.putString(PREF_TYPED_CONTENT_TEXT, msg);
        editor.commit();
    }

    /**
     * Returns an empty string when no typed text has been saved.
     */
    public static String getTypedText(){
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(PREF_TYPED_CONTENT_TEXT , "");
    }

    /**
     * GSON.toJson(null) produces the text "null", which getTypedImages turns back into an empty
     * list rather than null.
     */
    public static void saveTypedImages(List<SpanImage> images){
        SharedPreferences prefs = getSharedPreferences();
        Editor editor = prefs.edit();
        editor.putString(PREF_TYPED_CONTENT_DRAWABLES, GSON.toJson(images));
        editor.commit();
    }

    /**
     * A missing entry gives an empty list and valid JSON gives the parsed list. Stored "null"
     * makes Gson return null, which the check below replaces with an empty list. Malformed JSON is
     * logged and the initial empty list is kept, so callers never receive null.
     */
    public static List<SpanImage> getTypedImages(){
        SharedPreferences prefs = getSharedPreferences();
        List<SpanImage> list = new ArrayList<SpanImage>();
        String jsonStringImgs = prefs.getString(PREF_TYPED_CONTENT_DRAWABLES, null);
        if (jsonStringImgs!=null) {
            try {
                // The anonymous TypeToken subclass captures List<SpanImage>, so Gson builds
                // SpanImage elements instead of generic maps.
                list = GSON.fromJson(jsonStringImgs,
                        new TypeToken<List<SpanImage>>() {
                        }.getType());
            } catch (Exception e) {
                sLogger.error("", e);
            }
        }
        // Reached with null when the stored text was "null", since Gson returns null for a JSON
        // null document.
        if (list == null) {
            list = new ArrayList<SpanImage>();
        }
        return list;
    }

    /**
     * Kept separately from the typed text, so saving one never changes the other.
     */
    public static void saveCopiedText(String msg){
        SharedPreferences prefs = getSharedPreferences();
        Editor editor = prefs.edit();
        editor.putString(PREF_COPIED_CONTENT_TEXT, msg);
        editor.commit();
    }

    /**
     * Returns an empty string when no copied text has been saved.
     */
    public static String getCopiedText(){
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(PREF_COPIED_CONTENT_TEXT, "");
    }

    /**
     * Mirrors saveTypedImages, but under the copied-content key.
     */
    public static void saveCopiedImages(List<SpanImage> images){
        SharedPreferences prefs = getSharedPreferences();
        Editor editor = prefs.edit();
        editor.putString(PREF_COPIED_CONTENT_DRAWABLES, GSON.toJson(images));
        editor.commit();
    }

    /**
     * Uses the same parsing and null handling as getTypedImages: absent, "null" or malformed text
     * all produce an empty list.
     */
    public static List<SpanImage> getCopiedImages(){
        SharedPreferences prefs = getSharedPreferences();
        List<SpanImage> list = new ArrayList<SpanImage>();
        String jsonString = prefs.getString(PREF_COPIED_CONTENT_DRAWABLES, null);
        if (jsonString!=null) {
            try {
                list = GSON.fromJson(jsonString,
                        new TypeToken<List<SpanImage>>() {
                        }.getType());
            } catch (Exception e) {
                sLogger.error("", e);
            }
        }
        if (list == null) {
            list = new ArrayList<SpanImage>();
        }
        return list;
    }

    /**
     * Returns an empty string when no version name has been recorded yet.
     */
    public static String getLastVersionName() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(PREF_VERSION_NAME, "");
    }

    public static void saveLastVersionName(String versionName) {
        Editor editor = getSharedPreferences().edit();
        editor.putString(PREF_VERSION_NAME, versionName);
        editor.commit();
    }

    /**
     * Returns 0 when no version code has been recorded yet.
     */
    public static int getLastVersionCode() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(PREF_VERSION_CODE, 0);
    }

    public static void saveLastVersionCode(int versionCode) {
        Editor editor = getSharedPreferences().edit();
        editor.putInt(PREF_VERSION_CODE, versionCode);
        editor.commit();
    }

    /**
     * The default applies only while the key is absent. After setCoinsAmount(0) this returns 0,
     * not the default.
     */
    public static int getCoinsAmount(){
        SharedPreferences prefs = getSharedPreferences();
        // We provide all new users with 30 coins
        int userLeveledUpTo = prefs.getInt(PREF_COINS_AMOUNT, 30);
        sLogger.debug("Preferences: coins amount is ? {}", userLeveledUpTo);
        return userLeveledUpTo;
    }

    /**
     * Stores the given amount as is; any arithmetic on the balance happens in the caller.
     */
    public static void setCoinsAmount(int coinsLeft){
        sLogger.debug("Save to preferences: coins amount = {}", coinsLeft);
        Editor editor = getSharedPreferences().edit();
        editor.putInt(PREF_COINS_AMOUNT, coinsLeft);
        editor.commit();
    }

    /**
     * Looks up the key given by the enum constant's name(). When no price was saved, it returns
     * the price field built into that pack.
     */
    public static String getPrice(Constants.CoinsPack pack){
        SharedPreferences prefs = getSharedPreferences();
        String priceForCP = prefs.getString(pack.name(), pack.price);
        sLogger.debug("Preferences: pack {} costs {} coins", pack.sku, pack.price);
        return priceForCP;
    }

    /**
     * Keyed by pack.name(), so savePrice and getPrice for the same constant share one entry.
     * Renaming the enum constant leaves the saved price under the old name.
     */
    public static void savePrice(Constants.CoinsPack pack, String price) {
        sLogger.debug("Save to preferences: : pack {} costs {} coins", pack.sku, price);
        Editor editor = getSharedPreferences().edit();
        editor.putString(pack.name(), price);
        editor.commit();

    }
    /**
     * Stores the flag read by isUserRegistered, then logs it after the commit.
     */
    public static void setUserRegistered(boolean registered) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_USER_REGISTERED, registered);
        editor.commit();
        sLogger.debug("Save to preferences: user registered = {}", registered);
    }

     /**
      * Reads false until setUserRegistered(true) has been stored.
      */
     public static boolean isUserRegistered() {
        SharedPreferences prefs = getSharedPreferences();
        boolean registered = prefs.getBoolean(PREF_USER_REGISTERED, false);
        sLogger.debug("Preferences: is user registered ? {}", registered);
        return registered;
    }

    /**
     * Overwrites any account saved before.
     */
    public static void saveUserAccount(String account) {
        Editor editor = getSharedPreferences().edit();
        editor.putString(PREF_USER_ACCOUNT, account);
        editor.commit();
    }

    /**
     * Returns null, not an empty string, when no account has been saved.
     */
    public static String getUserAccount() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(PREF_USER_ACCOUNT, null);
    }

    /**
     * The log line runs before the emptiness check, so even ignored values are logged. A null or
     * empty price returns early and leaves any previously saved price in place.
     */
    public static void saveNoadsPrice(String price) {
        sLogger.debug("Save to preferences: no_ads price is {} coins", price);
        if(StringUtils.isEmpty(price)) {
            return;
        }
        Editor editor = getSharedPreferences().edit();
        editor.putString(PREF_NO_ADS_PRICE, price);
        editor.commit();
    }

    /**
     * Returns null when no price has ever been saved, because empty values are never written.
     */
    public static String getNoadsPrice() {
        SharedPreferences prefs = getSharedPreferences();
        String noadsPrice = prefs.getString(PREF_NO_ADS_PRICE, null);
        sLogger.debug("Preferences: no_ads price is {}", noadsPrice);
        return noadsPrice;
    }

    /**
     * Writes true under PREF_GIFT_NEEDED; no method here writes false to that key.
     */
    public static void saveWelcomeMessageDisplayed() {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_GIFT_NEEDED, true);
        editor.commit();

    }

    /**
     * Reads the PREF_GIFT_NEEDED flag, which defaults to false until saveWelcomeMessageDisplayed
     * runs.
     */
    public static boolean isWelcomeMessageDispayed() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(PREF_GIFT_NEEDED, false);
    }

    /**
     * Reads false until saveWhatsNewMessageDisplayed has run.
     */
    public static boolean isWhatsNewMessageDisplayed() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(PREF_WHATS_NEW_DISPLAYED, false);
    }

    /**
     * Writes true only; no method here clears this flag.
     */
    public static void saveWhatsNewMessageDisplayed() {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_WHATS_NEW_DISPLAYED, true);
        editor.commit();
    }

    /**
     * Stores the flag read by isOwnedImagesLoaded, then logs it.
     */
    public static void saveOwnedImagesLoaded(boolean imagesLoaded) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_OWNED_IMAGES_LOADED, imagesLoaded);
        editor.commit();
        sLogger.debug("Save to preferences: owned images are loaded = {}", imagesLoaded);
    }

    /**
     * Reads false until saveOwnedImagesLoaded(true) has been stored.
     */
    public static boolean isOwnedImagesLoaded() {
        SharedPreferences prefs = getSharedPreferences();
        boolean result = prefs.getBoolean(PREF_OWNED_IMAGES_LOADED, false);
        sLogger.debug("Preferences: images the user owns were loaded at once earlier ? {}", result);
        return result;
    }

    /**
     * Stores the flag read by isGroupNamesChanged under the suffixed key.
     */
    public static void saveGroupNamesChanged(boolean result) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_GROUP_NAMES_CHANGED, result);
        editor.commit();
    }

    public static boolean isGroupNamesChanged() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(PREF_GROUP_NAMES_CHANGED, false);
    }

    /**
     * Logs the value first, then stores it.
     */
    public static void saveGooglePlayServiceAvailable(boolean isAvailable) {
        sLogger.debug("Save to preferences: Google Play Services are available ? {}", isAvailable);
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_GOOGLE_PLAY_SERVICES_AVAILABLE, isAvailable);
        editor.commit();
    }

    /**
     * Defaults to false, so availability is reported as absent until
     * saveGooglePlayServiceAvailable(true) has run.
     */
    public static boolean isGooglePlayServiceAvailable() {
        SharedPreferences prefs = getSharedPreferences();
        boolean isAvailable = prefs.getBoolean(PREF_GOOGLE_PLAY_SERVICES_AVAILABLE, false);
        sLogger.debug("Preferences: are Google Play Services available ? {}", isAvailable);
        return isAvailable;
    }

    /**
     * Stores whatever amount is passed; counting how many dialogs were shown is left to the
     * caller.
     */
    public static void saveGooglePlayServiceDialogsAmount(int amount) {
        Editor editor = getSharedPreferences().edit();
        editor.putInt(PREF_GOOGLE_PLAY_SERVICES_DIALOG_SHOWN_AMOUNT, amount);
        editor.commit();
    }

    /**
     * Returns 0 when no dialog count has been stored.
     */
    public static int getGooglePlayServiceDialogsAmount() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(PREF_GOOGLE_PLAY_SERVICES_DIALOG_SHOWN_AMOUNT, 0);
    }

    /**
     * Stores the language string as given, then logs it.
     */
    public static void savePackNamesLang(String lang) {
        Editor editor = getSharedPreferences().edit();
        editor.putString(PREF_PACK_NAMES_LANG, lang);
        editor.commit();
        sLogger.debug("Save to preferences: pack names lang = {}", lang);
    }

    public static String getPackNamesLang() {
        SharedPreferences prefs = getSharedPreferences();
        String result = prefs.getString(PREF_PACK_NAMES_LANG, "");
        sLogger.debug("Preferences: pack names lang = {}", result);
        return result;
    }

    /**
     * Reads false until saveUserHasPurchases(true) has been stored.
     */
    public static boolean hasUserPurchases() {
        SharedPreferences prefs = getSharedPreferences();
        boolean result = prefs.getBoolean(PREF_USER_HAS_PURCHASES, false);
        sLogger.debug("Preferences: user has purchases ? {}", result);
        return result;
    }

    public static void saveUserHasPurchases(boolean hasPurchases) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_USER_HAS_PURCHASES, hasPurchases);
        editor.commit();
        sLogger.debug("Save to preferences: user has purchases = {}", hasPurchases);
    }

    /**
     * Reads the flag for one status code. For example, status 2 reads the key "pref_gps2", and
     * codes never recorded read false.
     */
    public static boolean wasGpsFlurryEventSent(int statusCode) {
        String key = getKeyForGpsEvent(statusCode);
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(key, false);
    }

    /**
     * Writes true for the code's key; no method here clears these per-code flags.
     */
    public static void setGpsFlurryEventSent(int statusCode) {
        String key = getKeyForGpsEvent(statusCode);
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, true);
        editor.commit();
    }

    /**
     * Joins the prefix with the decimal form of the code, so 9 gives "pref_gps9" and -1 gives
     * "pref_gps-1". Each distinct code maps to its own key.
     */
    private static String getKeyForGpsEvent(int statusCode) {
        return GPS + statusCode;
    }

    /**
     * Stores the flag read by isActivityManagerEventSent.
     */
    public static void saveActivityManagerEventSent(boolean isSent) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_ACTIVITY_MANAGER_ISSUE_EVENT_SENT, isSent);
        editor.commit();
    }

    public static boolean isActivityManagerEventSent() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(PREF_ACTIVITY_MANAGER_ISSUE_EVENT_SENT, false);
    }

    /**
     * Stores whether a download is in progress. The flag persists across restarts until it is
     * written false again.
     */
    public static void saveHdStickersLoadingInProgress(boolean isInProgress) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_HD_STICKERS_DOWNLOAD, isInProgress);
        editor.commit();
    }

    /**
     * Reads false when no value has been stored.
     */
    public static boolean isHdStickersLoadingInProgress() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(PREF_HD_STICKERS_DOWNLOAD, false);
    }

    /**
     * Reads the first-attempt flag, which defaults to false.
     */
    public static boolean isOwnershipInfoSyncedFirstAttempt() {
        SharedPreferences prefs = getSharedPreferences();
        boolean result = prefs.getBoolean(PREF_OWNERSHIP_INFO_CORRECTED, false);
        sLogger.debug("Preferences: is ownership info synced (first attempt) ? {}", result);
        return result;
    }

    /**
     * Private, so it is written only through saveOwnershipInfoSynced, which always sets both
     * attempt flags together.
     */
    private static void saveOwnershipInfoSyncedFirstAttempt(boolean isSynced) {
        sLogger.debug("Save to preferences: ownership synced (first attempt) = {}", isSynced);
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_OWNERSHIP_INFO_CORRECTED, isSynced);
        editor.commit();
    }

    /**
     * Reads the second-attempt flag, which is stored separately under its own key.
     */
    public static boolean isOwnershipInfoSyncedSecondAttempt() {
        SharedPreferences prefs = getSharedPreferences();
        boolean result = prefs.getBoolean(PREF_OWNERSHIP_INFO_CORRECTED_ANOTHER_ATTEMPT, false);
        sLogger.debug("Preferences: is ownership info synced (second attempt) ? {}", result);
        return result;
    }

    /**
     * Private, so it is written only through saveOwnershipInfoSynced, together with the
     * first-attempt flag.
     */
    private static void saveOwnershipInfoSyncedSecondAttempt(boolean isSynced) {
        sLogger.debug("Save to preferences: ownership synced (second attempt) = {}", isSynced);
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_OWNERSHIP_INFO_CORRECTED_ANOTHER_ATTEMPT, isSynced);
        editor.commit();
    }

    /**
     * True only when both flags are true. For example, first true and second false gives false,
     * which is what a device where only the first flag was set still reports.
     */
    public static boolean isOwnershipInfoSynced() {
        return isOwnershipInfoSyncedFirstAttempt() && isOwnershipInfoSyncedSecondAttempt();
    }

    /**
     * Writes both flags to the same value using two separate commits, first-attempt first.
     */
    public static void saveOwnershipInfoSynced(boolean isSynced) {
        saveOwnershipInfoSyncedFirstAttempt(isSynced);
        saveOwnershipInfoSyncedSecondAttempt(isSynced);
    }

    /**
     * A null list is serialised as the text "null".
     */
    public static void savePurchasedEarlierSmileyIds(List<Integer> purchasedEarlierSmileyIds) {
        Editor editor = getSharedPreferences().edit();
        String list = GSON.toJson(purchasedEarlierSmileyIds);
        sLogger.debug("Save to preferences: savePurchasedEarlierSmileyIds = {}", list);
        editor.putString(PREF_PURCHASED_EARLIER_SMILEY_IDS, list);
        editor.commit();
    }

    /**
     * When nothing is saved the key reads as an empty string, and Gson returns null for empty
     * input, so callers get null rather than an empty list. There is no try/catch here, so
     * malformed stored text makes fromJson throw JsonSyntaxException to the caller.
     */
    public static List<Integer> getPurchasedEarlierSmileyIds() {

        SharedPreferences prefs = getSharedPreferences();
        String smileys = prefs.getString(PREF_PURCHASED_EARLIER_SMILEY_IDS, "");
        sLogger.debug("Preferences: getPurchasedEarlierSmileyIds {}", smileys);
        List<Integer> result = GSON.fromJson(smileys, new TypeToken<List<Integer>>(){}.getType());
        return result;
    }

    /**
     * Builds on getPackDetailsOpenCount, whose default is 1. The first increment therefore writes
     * 2, and a stored 3 becomes 4.
     */
    public static void incrementPackDetailsOpenCount() {
        Editor editor = getSharedPreferences().edit();
        int count = getPackDetailsOpenCount() + 1;
        sLogger.debug("Save to preferences: incrementPackDetailsOpenCount = {}", count);
        editor.putInt(PREF_PACK_DETAIL_OPEN_COUNT, count);
        editor.commit();
    }

    /**
     * Defaults to 1, not 0, so a fresh install already counts one open.
     */
    public static int getPackDetailsOpenCount() {
        SharedPreferences prefs = getSharedPreferences();
        int openCount = prefs.getInt(PREF_PACK_DETAIL_OPEN_COUNT, 1);
        sLogger.debug("Preferences: getPackDetailsOpenCount = {}", openCount);
        return openCount;
    }

    /**
     * The key is the prefix followed by the SKU. For example, SKU "coins_100" is stored under
     * "pref_iab_product_price_micros" + "coins_100".
     */
    public static void saveIapProductPriceInMicros(String sku, long micros) {
        Editor editor = getSharedPreferences().edit();
        editor.putLong(PREF_IAB_PRODUCT_PRICE_MICROS + sku, micros);
        editor.commit();
    }

    /**
     * Returns 0 when no price has been saved for that SKU.
     */
    public static long getIapProductPriceInMicros(String sku) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getLong(PREF_IAB_PRODUCT_PRICE_MICROS + sku, 0);
    }

    /**
     * Uses the same per-SKU key scheme as the micros price, but with the currency-code prefix.
     */
    public static void saveIapProductPriceCurrencyCode(String sku, String code) {
        Editor editor = getSharedPreferences().edit();
        editor.putString(PREF_IAB_PRODUCT_PRICE_CURRENCY_CODE + sku, code);
        editor.commit();
    }

    /**
     * Returns an empty string when no currency code has been saved for that SKU.
     */
    public static String getIapProductPriceCurrencyCode(String sku) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(PREF_IAB_PRODUCT_PRICE_CURRENCY_CODE + sku, "");

    }

    /**
     * Loads the whole list, appends the id even if it is already present, and rewrites the full
     * JSON array.
     */
    public static void addPurchaseOrderId(String orderId) {

        List<String> orderIds = getPurchaseOrderIds();
        orderIds.add(orderId);

        Editor editor = getSharedPreferences().edit();
        editor.putString(PREF_PURCHASE_ORDER_IDS, GSON.toJson(orderIds));
        editor.commit();
    }

    /**
     * List.remove(Object) drops only the first equal element, so a duplicated id needs one call
     * per copy. Nothing is written when the id was not found.
     */
    public static void removePurchaseOrderId(String orderId) {
        List<String> orderIds = getPurchaseOrderIds();

        if(orderIds.remove(orderId)) {
            Editor editor = getSharedPreferences().edit();
            editor.putString(PREF_PURCHASE_ORDER_IDS, GSON.toJson(orderIds));
            editor.commit();
        }
    }

    /**
     * A missing or empty entry gives a new empty ArrayList. Malformed text is logged and also
     * yields the empty list. Valid JSON gives the list built by Gson, which addPurchaseOrderId
     * then modifies in place.
     */
    public static List<String> getPurchaseOrderIds() {
        SharedPreferences prefs = getSharedPreferences();
        String orderIdsStr = prefs.getString(PREF_PURCHASE_ORDER_IDS, "");
        List<String> result = new ArrayList<>();
        if(!StringUtils.isEmpty(orderIdsStr)) {
            try {

                result = GSON.fromJson(orderIdsStr, new TypeToken<List<String>>(){}.getType());
            } catch (Exception ex) {
                sLogger.error("", ex);
            }
        }
        return result;
    }

    /**
     * Stores the flag read by isUsageStatsCheckVerificationPerformed, then logs it.
     */
    public static void saveUsageStatsCheckVerificationPerformed(boolean isPerformed) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_USAGE_STATS_CHECK_VERIFICATION_PERFORMED, isPerformed);
        editor.commit();
        sLogger.debug("Save to preferences: saveUsageStatsCheckVerificationPerformed = {}", isPerformed);
    }

    /**
     * Defaults to false, so no verification counts as performed until one is saved.
     */
    public static boolean isUsageStatsCheckVerificationPerformed() {
        SharedPreferences prefs = getSharedPreferences();
        boolean result =  prefs.getBoolean(PREF_USAGE_STATS_CHECK_VERIFICATION_PERFORMED, false);
        sLogger.debug("Preferences: is usage stats check verification performed ? {}", result);
        return result;
    }

    /**
     * Stores the verification result, then logs it.
     */
    public static void saveUsageStatsCheckVerified(boolean isVerified) {
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_USAGE_STATS_CHECK_VERIFIED, isVerified);
        editor.commit();
        sLogger.debug("Save to preferences: saveUsageStatsCheckVerified = {}", isVerified);
    }

    /**
     * Defaults to true while the performed flag defaults to false, so before any check the state
     * reads as verified but not performed.
     */
    public static boolean isUsageStatsCheckVerified() {
        SharedPreferences prefs = getSharedPreferences();
        boolean result =  prefs.getBoolean(PREF_USAGE_STATS_CHECK_VERIFIED, true);
        sLogger.debug("Preferences: is is usage stats check verified ? {}", result);
        return result;
    }

    /**
     * Writes false for the main flow banner; no method here writes true back.
     */
    public static void dismissBannerForMainFlow() {
        sLogger.debug("Save to preferences: dismissBannerForMainFlow()");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_BANNER_NEEDED_FOR_MAIN_FLOW, false);
        editor.commit();
    }

    /**
     * Defaults to true, so the banner is needed until dismissBannerForMainFlow has run.
     */
    public static boolean isBannerNeededForMainFlow() {
        SharedPreferences prefs = getSharedPreferences();
        boolean result = prefs.getBoolean(PREF_BANNER_NEEDED_FOR_MAIN_FLOW, true);
        sLogger.debug("Preferences: isBannerNeededForMainFlow ? {}", result);
        return result;
    }

    /**
     * Writes false for the IM flow banner, independently of the other banners.
     */
    public static void dismissBannerForIMFlow() {
        sLogger.debug("Save to preferences: dismissBannerForIMFlow()");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_BANNER_NEEDED_FOR_IM_FLOW, false);
        editor.commit();
    }

    /**
     * Defaults to true until dismissBannerForIMFlow has run.
     */
    public static boolean isBannerNeededForIMFlow() {
        SharedPreferences prefs = getSharedPreferences();
        boolean result = prefs.getBoolean(PREF_BANNER_NEEDED_FOR_IM_FLOW, true);
        sLogger.debug("Preferences: isBannerNeededForIMFlow ? {}", result);
        return result;
    }

    /**
     * Writes false for the collections page banner only.
     */
    public static void dismissBannerForCollectionsPage() {
        sLogger.debug("Save to preferences: dismissBannerForCollectionsPage()");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_BANNER_NEEDED_FOR_COLLECTIONS_PAGE, false);
        editor.commit();
    }

    /**
     * Defaults to true until dismissBannerForCollectionsPage has run.
     */
    public static boolean isBannerNeededForCollectionsPage() {
        SharedPreferences prefs = getSharedPreferences();
        boolean result = prefs.getBoolean(PREF_BANNER_NEEDED_FOR_COLLECTIONS_PAGE, true);
        sLogger.debug("Preferences: isBannerNeededForCollectionsPage ? {}", result);
        return result;
    }

    /**
     * Stores the flag read by isAdultContentAvailable, which defaults to false.
     */
    public static void saveAdultContentAvailable(boolean available) {
        sLogger.debug("ac: Save to preferences: saveAdultContentAvailable(" + available + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_ADULT_CONTENT_AVAILABLE, available);
        editor.commit();
    }

    public static boolean isAdultContentAvailable() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(PREF_ADULT_CONTENT_AVAILABLE, false);
    }

    /**
     * Stores the migration flag read by isUserMigrated.
     */
    public static void saveUserMigrated(boolean result) {
        sLogger.debug("ac: Save to preferences: saveUserMigrated(" + result + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_MIGRATED_USER, result);
        editor.commit();
    }

    /**
     * Reads false until saveUserMigrated(true) has been stored.
     */
    public static boolean isUserMigrated() {
        boolean result = getSharedPreferences().getBoolean(PREF_MIGRATED_USER, false);
        sLogger.debug("ac: Preferences: isUSerMigrated? {}", result);
        return result;
    }

    /**
     * Stores the tab identifier string as given.
     */
    public static void saveLastActiveTabOnPurchasePage(String value) {
        sLogger.debug("Save to preferences: saveLastActiveTabOnPurchasePage(" + value + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putString(PREF_LAST_ACTIVE_TAB_ON_PURCHASE_PAGE, value);
        editor.commit();

    }

    /**
     * Returns an empty string when no tab has been saved.
     */
    public static String getLastActiveTabOnPurchasePage() {
        String result = getSharedPreferences().getString(PREF_LAST_ACTIVE_TAB_ON_PURCHASE_PAGE,"");
        sLogger.debug("Preferences: getLastActiveTabOnPurchasePage? {}", result);
        return result;
    }

    /**
     * Stores the flag read by isPacksDataUpdateRequired.
     */
    public static void savePacksDataUpdateRequired(boolean value) {
        sLogger.debug("Save to preferences: savePacksDataUpdateRequired(" + value + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_PACKS_DATA_UPDATE_REQUIRED, value);
        editor.commit();
    }

    /**
     * Defaults to false, so no update is reported until the flag is saved as true.
     */
    public static boolean isPacksDataUpdateRequired() {
        boolean result = getSharedPreferences().getBoolean(PREF_PACKS_DATA_UPDATE_REQUIRED, false);
        sLogger.debug("Preferences: isPacksDataUpdateRequired? {}", result);
        return result;
    }

    /**
     * Stores the flag read by isAllPackIconsDownloaded.
     */
    public static void saveAllPackIconsDownloaded(boolean value) {
        sLogger.debug("Save to preferences: saveAllPackIconsDownloaded(" + value + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_ALL_PACK_ICONS_DOWNLOADED, value);
        editor.commit();
    }

    /**
     * Defaults to false until saveAllPackIconsDownloaded(true) has been stored.
     */
    public static boolean isAllPackIconsDownloaded() {
        boolean result = getSharedPreferences().getBoolean(PREF_ALL_PACK_ICONS_DOWNLOADED, false);
        sLogger.debug("Preferences: isAllPackIconsDownloaded? {}", result);
        return result;
    }

    /**
     * Writes to PREF_DEFAULT_IMAGES_COPIED, whose stored string differs from that of
     * PREF_DEFAULT_IMAGES_DOWNLOADED, so the copied and downloaded flags are independent.
     */
    public static void saveDefaultMediaCopied(boolean value) {
        sLogger.debug("Save to preferences: saveDefaultMediaCopied(" + value + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_DEFAULT_IMAGES_COPIED, value);
        editor.commit();
    }

    /**
     * Defaults to false until saveDefaultMediaCopied(true) has been stored.
     */
    public static boolean isDefaultMediaCopied() {
        boolean result = getSharedPreferences().getBoolean(PREF_DEFAULT_IMAGES_COPIED, false);
        sLogger.debug("Preferences: isDefaultMediaCopied? {}", result);
        return result;
    }

    /**
     * Stores the prepared flag, separate from the copied and downloaded flags.
     */
    public static void saveDefaultMediaPrepared(boolean value) {
        sLogger.debug("Save to preferences: saveDefaultMediaPrepared(" + value + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_DEFAULT_IMAGES_PREPARED, value);
        editor.commit();
    }

    /**
     * Defaults to false until saveDefaultMediaPrepared(true) has been stored.
     */
    public static boolean isDefaultMediaPrepared() {
        boolean result = getSharedPreferences().getBoolean(PREF_DEFAULT_IMAGES_PREPARED, false);
        sLogger.debug("Preferences: isDefaultMediaPrepared? {}", result);
        return result;
    }

    /**
     * Writes to PREF_DEFAULT_IMAGES_DOWNLOADED, a key distinct from the copied flag's key.
     */
    public static void saveDefaultMediaDownloaded(boolean value) {
        sLogger.debug("Save to preferences: saveDefaultMediaDownloaded(" + value + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_DEFAULT_IMAGES_DOWNLOADED, value);
        editor.commit();
    }

    /**
     * Defaults to false until saveDefaultMediaDownloaded(true) has been stored.
     */
    public static boolean isDefaultMediaDownloaded() {
        boolean result = getSharedPreferences().getBoolean(PREF_DEFAULT_IMAGES_DOWNLOADED, false);
        sLogger.debug("Preferences: isDefaultMediaDownloaded? {}", result);
        return result;
    }

    /**
     * Writes the default-favorites flag, one of three independent post-migration restore flags.
     */
    public static void saveDefaultFavoritesRestoredAfterMigration(boolean value) {
        sLogger.debug("Save to preferences: savePurchasedFavoritesRestoredAfterMigration(" + value + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_DEFAULT_FAVORITES_RESTORED_AFTER_MIGRATION, value);
        editor.commit();
    }

    /**
     * Defaults to false until the default favorites have been marked restored.
     */
    public static boolean isDefaultFavoritesRestoredAfterMigration() {
        boolean result = getSharedPreferences().getBoolean(PREF_DEFAULT_FAVORITES_RESTORED_AFTER_MIGRATION, false);
        sLogger.debug("Preferences: DefaultFavoritesRestoredAfterMigration? {}", result);

        return result;
    }


    /**
     * Writes the purchased-favorites flag, separate from the default and EMaker flags.
     */
    public static void savePurchasedFavoritesRestoredAfterMigration(boolean value) {
        sLogger.debug("Save to preferences: savePurchasedFavoritesRestoredAfterMigration(" + value + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_PURCHASED_FAVORITES_RESTORED_AFTER_MIGRATION, value);
        editor.commit();
    }

    /**
     * Defaults to false until savePurchasedFavoritesRestoredAfterMigration(true) has been stored.
     */
    public static boolean isPurchasedFavoritesRestoredAfterMigration() {
        boolean result = getSharedPreferences().getBoolean(PREF_PURCHASED_FAVORITES_RESTORED_AFTER_MIGRATION, false);
        sLogger.debug("Preferences: PurchasedFavoritesRestoredAfterMigration? {}", result);

        return result;
    }

    /**
     * Writes the EMaker favorites flag under its own key.
     */
    public static void saveEMakerFavoritesRestoredAfterMigration(boolean value) {
        sLogger.debug("Save to preferences: saveEMakerFavoritesRestoredAfterMigration(" + value + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_EMAKER_FAVORITES_RESTORED_AFTER_MIGRATION, value);
        editor.commit();
    }

    /**
     * Defaults to false until saveEMakerFavoritesRestoredAfterMigration(true) has been stored.
     */
    public static boolean isEmakerFavoritesRestoredAfterMigration() {
        boolean result = getSharedPreferences().getBoolean(PREF_EMAKER_FAVORITES_RESTORED_AFTER_MIGRATION, false);
        sLogger.debug("Preferences: EmakeravoritesRestoredAfterMigration? {}", result);
        return result;
    }

    /**
     * Parses the stored JSON int array and checks membership. For example, with "[3,5,7]" stored,
     * pack 5 gives true and pack 4 gives false. A missing or empty entry gives false without
     * parsing.
     */
    public static boolean isPackZipDownloadedForPack(int packId) {
        SharedPreferences prefs = getSharedPreferences();
        String rawState = prefs.getString(PREF_PACK_ZIPS_DOWNLOAD_STATE, "");
        sLogger.debug("isPackZipDownloadedForPack: " + rawState);
        boolean isDownloaded = false;
        if(!StringUtils.isEmpty(rawState)) {
            int[] array = new int[]{};
            try {
                // On a parse error the warning is logged and the empty array initialised above is
                // kept, so the result is false.
                array = GSON.fromJson(rawState, int[].class);
            } catch (JsonSyntaxException e) {
                sLogger.warn("isPackZipDownloadedForPack: failed to convert to array : " + e.getMessage());
            }
            // The array is null when the stored text was "null", and then the result stays false.
            if(array != null) {
                isDownloaded = ArrayUtils.contains(array, packId);
            }
        }
        sLogger.debug("Preferences: isPackZipDownloadedForPack {}? {}", packId, isDownloaded);
        return isDownloaded;
    }

    /**
     * Loads the set, adds or removes the id, sorts and stores it again. For example, with "[7,3]"
     * stored, adding 5 gives [7,3,5], which is saved as "[3,5,7]". When parsing fails the array
     * starts empty, so the saved state holds only this id.
     */
    public static void setPackZipDownloadedForPack(int packId, boolean isDownloaded) {
        SharedPreferences prefs = getSharedPreferences();
        String rawState = prefs.getString(PREF_PACK_ZIPS_DOWNLOAD_STATE, "");
        sLogger.debug("setPackZipDownloadedForPack() called with: packId = [" + packId + "], downloaded = [" + isDownloaded + "]");

        int[] array = new int[]{};
        if(!StringUtils.isEmpty(rawState)) {
            try {
                // A stored "null" makes Gson return null here. ArrayUtils.contains then treats it
                // as not containing the id, and ArrayUtils.add turns it into a one-element array.
                array = GSON.fromJson(rawState, int[].class);
            } catch (JsonSyntaxException e) {
                sLogger.warn("isPackZipDownloadedForPack: failed to convert to array : " + e.getMessage());
            }
        }

        // The contains checks keep the array free of duplicates: adding an id twice or removing an
        // absent id leaves it unchanged.
        if(isDownloaded) {
            if(!ArrayUtils.contains(array, packId)) {
                array = ArrayUtils.add(array, packId);
            }
        } else {
            if(ArrayUtils.contains(array, packId)) {
                array = ArrayUtils.removeElement(array, packId);
            }
        }

        // The array can only be null here when the stored text was "null" and the call was a
        // removal, and in that case nothing is written.
        if(array != null) {
            // Sorting keeps the stored form in a fixed order, so the same set always serialises to
            // the same text.
            Arrays.sort(array);
            String newState = GSON.toJson(array);

            sLogger.debug("Save to preferences: setPackZipDownloadedForPack : " + newState);
            Editor editor = getSharedPreferences().edit();
            editor.putString(PREF_PACK_ZIPS_DOWNLOAD_STATE, newState);
            editor.commit();
        }
    }

    /**
     * Replaces the whole stored set with the given ids, without merging or sorting. A null or
     * empty array is ignored and the old state stays; clearPackZipDownloadedStates is the way to
     * empty it.
     */
    public static void setPackZipDownloadedForPacks(int[] packIds) {
        if(ArrayUtils.isNotEmpty(packIds)) {
            String newState = GSON.toJson(packIds);

            sLogger.debug("Save to preferences: setPackZipDownloadedForPacks : " + newState);
            Editor editor = getSharedPreferences().edit();
            editor.putString(PREF_PACK_ZIPS_DOWNLOAD_STATE, newState);
            editor.commit();
        }
    }

    /**
     * Removes the key entirely, so isPackZipDownloadedForPack then returns false for every id.
     */
    public static void clearPackZipDownloadedStates() {
        sLogger.debug("clearPackZipDownloadedStates() called");
        Editor editor = getSharedPreferences().edit();
        editor.remove(PREF_PACK_ZIPS_DOWNLOAD_STATE);
        editor.commit();
    }

    /**
     * Defaults to false until saveCheckForPackZipsDownloadPerformed(true) has been stored.
     */
    public static boolean isCheckForPackZipsDownloadPerformed() {
        SharedPreferences prefs = getSharedPreferences();
        boolean result = prefs.getBoolean(PREF_CHECK_FOR_PACK_ZIPS_DOWNLOAD_PERFORMED, false);
        sLogger.debug("Preferences: isCheckForPackZipsDownloadPerformed? {}", result);
        return result;
    }

    public static void saveCheckForPackZipsDownloadPerformed(boolean value) {
        sLogger.debug("Save to preferences: saveCheckForPackZipsDownloadPerformed(" + value + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_CHECK_FOR_PACK_ZIPS_DOWNLOAD_PERFORMED, value);
        editor.commit();
    }

    /**
     * Defaults to false until setPackIconsZipDownloaded(true) has been stored.
     */
    public static boolean isPackIconsZipDownloaded() {
        SharedPreferences prefs = getSharedPreferences();
        boolean result = prefs.getBoolean(PREF_PACK_ICONS_ZIP_DOWNLOAD_STATE, false);
        sLogger.debug("Preferences: isPackIconsZipDownloaded? {}", result);
        return result;
    }

    /**
     * Stores the boolean under the icons-zip key and logs the call first.
     */
    public static void setPackIconsZipDownloaded(boolean isDownloaded) {

        sLogger.debug("setPackIconsZipDownloaded() called with: downloaded = [" + isDownloaded + "]");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_PACK_ICONS_ZIP_DOWNLOAD_STATE, isDownloaded);
        editor.commit();
    }

    /**
     * Defaults to false until the icons-zip check has been marked as performed.
     */
    public static boolean isCheckForPackIconsZipDownloadPerformed() {
        SharedPreferences prefs = getSharedPreferences();
        boolean result = prefs.getBoolean(PREF_CHECK_FOR_PACK_ICONS_ZIP_DOWNLOAD_PERFORMED, false);
        sLogger.debug("Preferences: isCheckForPackIconsZipDownloadPerformed? {}", result);
        return result;
    }

    public static void saveCheckForPackIconsZipDownloadPerformed(boolean value) {
        sLogger.debug("Save to preferences: saveCheckForPackIconsZipDownloadPerformed(" + value + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_CHECK_FOR_PACK_ICONS_ZIP_DOWNLOAD_PERFORMED, value);
        editor.commit();
    }

    /**
     * On the first call, or whenever the stored value is empty, this generates 8 random
     * alphanumeric characters and saves them. Later calls return that same string, so it stays
     * stable for the install until the entry is removed.
     */
    public static String getClientSpecificString() {
        SharedPreferences prefs = getSharedPreferences();
        String value = prefs.getString(PREF_CLIENT_SPECIFIC_STRING, "");
        if(StringUtils.isEmpty(value)) {
            value = RandomStringUtils.randomAlphanumeric(8);
            saveClientSpecificString(value);
        }
        return value;
    }

    /**
     * Private, so the value is written only by the lazy generation in getClientSpecificString.
     */
    private static void saveClientSpecificString(String value) {
        sLogger.debug("Save to preferences: saveClientSpecificString(" + value + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putString(PREF_CLIENT_SPECIFIC_STRING, value);
        editor.commit();
    }

    /**
     * Stores the flag under PREF_ADULT_BANNER_DISMISSED.
     */
    public static void saveAdultBannerDismissed(boolean value) {
        sLogger.debug("Save to preferences: saveAdultBannerDismissed(" + value + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_ADULT_BANNER_DISMISSED, value);
        editor.commit();
    }

    /**
     * Reads the same PREF_ADULT_BANNER_DISMISSED flag that saveAdultBannerDismissed writes, and
     * defaults to false.
     */
    public static boolean isAdultPluginDismissed() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(PREF_ADULT_BANNER_DISMISSED, false);
    }

    /**
     * Stores the dialog flag under PREF_SHOW_DIALOG_ADULT_PLUGIN.
     */
    public static void saveDialogAboutAdultPluginNeeded(boolean value) {
        sLogger.debug("Save to preferences: saveAdultBannerDismissed(" + value + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_SHOW_DIALOG_ADULT_PLUGIN, value);
        editor.commit();
    }

    /**
     * Defaults to false, so the dialog is not needed until the flag is saved as true.
     */
    public static boolean isDialogAboutAdultPluginNeeded() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(PREF_SHOW_DIALOG_ADULT_PLUGIN, false);
    }

    /**
     * Stores the flag under the upper-case key PREF_CHECK_PACK_ZIPS_FOR_ADULT_CONTENT_PERFORMED.
     */
    public static void saveCheckPackZipsForAdultContentPerformed(boolean value) {
        sLogger.debug("Save to preferences: saveCheckPackZipsForAdultContentPerformed(" + value + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_CHECK_PACK_ZIPS_FOR_ADULT_CONTENT_PERFORMED, value);
        editor.commit();
    }

    /**
     * Defaults to false until the check has been marked as performed.
     */
    public static boolean isCheckPackZipsForAdultContentPerformed() {
        SharedPreferences prefs = getSharedPreferences();
        boolean result = prefs.getBoolean(PREF_CHECK_PACK_ZIPS_FOR_ADULT_CONTENT_PERFORMED, false);
        sLogger.debug("isCheckPackZipsForAdultContentPerformed() returned: " + result);
        return result;
    }

    /**
     * Stores the flag read by isDownloadGiftedMediaAsZip.
     */
    public static void saveDownloadGiftedMediaAsZip(boolean value) {
        sLogger.debug("Save to preferences: saveDownloadGiftedMediaAsZip(" + value + ")");
        Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_DOWNLOAD_GIFTED_MEDIA_AS_ZIP, value);
        editor.commit();
    }

    /**
     * Defaults to false until saveDownloadGiftedMediaAsZip(true) has been stored.
     */
    public static boolean isDownloadGiftedMediaAsZip() {
        SharedPreferences prefs = getSharedPreferences();
        boolean result = prefs.getBoolean(PREF_DOWNLOAD_GIFTED_MEDIA_AS_ZIP, false);
        sLogger.debug("isDownloadGiftedMediaAsZip() returned: " + result);
        return result;
    }
}
