/*
 * Static helpers shared across the app. They read and write purchase, coin, banner and
 * registration state through Preference, get and clear Google auth tokens, and register the user
 * with the server, merging the returned ownership into MediaContent. They also cover toasts,
 * views, ads, installed-package checks and logging. Registration runs from checkUserRegistration
 * to registerUser, which gets a token through getAccessToken, calls HttpHelper, then calls
 * updateUserData and prepareCategoriesDataStruct before setting the registered flag. Most methods
 * reach app state through MyApplication.getInstance(), so they depend on the application object
 * being created first.
 */
package com.galrivia.emojidom.utils;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.content.FileProvider;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.models.UserRegistrationResponse;
import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.structs.UserInfoStruct;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.preferences.PreferenceEarningCoins;
import com.galrivia.emojidom.services.InitService;
import com.galrivia.emojidom.utils.network.HttpHelper;
import com.galrivia.emojidom.utils.network.NetworkState;
import com.galrivia.emojidom.utils.notifications.CoinsNotification;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class Utils {

    public static final String TAG = Utils.class.getSimpleName();
    private static final Logger sLogger = LogUtils.getLogger(TAG);

    /**
     * The audience scope built from this client ID asks GoogleAuthUtil.getToken for a token
     * addressed to that server client rather than an ordinary OAuth access token.
     */
    public static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    public static final String SCOPE = "audience:server:client_id:" + CLIENT_ID;

    private static final int LOG_LINES_AMOUNT = 750;

    /**
     * The private constructor stops instantiation from outside; every member is static.
     */
    private Utils() {}

    /**
     * Minimal number of days since the first install for the app to be treated as updated.
     */
    public static final long ACCEPTABLE_DELAY_DAYS_AMOUNT = 3;

    /**
     * When enabling, the stored next free-coins unlock time is checked against the current time by
     * isCacheAgeExpired. If that moment has already passed, the notification fires at once;
     * otherwise an alarm is scheduled for that exact timestamp. Disabling only cancels the delayed
     * notification.
     */
    public static void handleCoinsNotificationChanges(boolean enableNotifications) {
        if (enableNotifications) {
            long free24hUnlockDate = PreferenceEarningCoins.getNextCoinsUnlockDate();

            if (isCacheAgeExpired(free24hUnlockDate)) {
                CoinsNotification.triggerNotification();
            } else {
                CoinsNotification.triggerNotificationAlarmWhen(free24hUnlockDate);
            }
        } else {
            CoinsNotification.cancelDelayedNotification();
        }
    }

    /**
     * The warning is skipped only when the user is registered and either the owned images are
     * already loaded or the network is up. For example, a registered user who is offline with
     * images not yet loaded gets the long toast.
     */
    public static void warnPurchaseNotRestoredIfNeeded() {
        if (Preference.isUserRegistered()
                && (Preference.isOwnedImagesLoaded() || NetworkState.isConnected())) {
            return;
        } else {
            showToast(R.string.error_cant_restoring_purchase, Toast.LENGTH_LONG);
        }
    }

    /**
     * A null or empty stored language returns false, so no update is requested. Otherwise the
     * stored language is compared with the current default locale's language code, for example
     * "en" against "de" gives true.
     */
    public static boolean isPackNamesUpdateNeeded() {
        String packNamesLang = Preference.getPackNamesLang();

        if (StringUtils.isEmpty(packNamesLang)) {
            return false;
        }

        return !packNamesLang.equals(Utils.getLanguage());
    }

    /**
     * This method adds thin space like character between thousands of an integer
     *
     * @param value integer value to format
     * @return String with integer ready to be shown in text view
     */
    public static String addThinSpace(int value) {

        // Code point 8201 is the Unicode thin space.
        final char thinSpace = 8201;

        String formattedValue = String.valueOf(value);
        int length = formattedValue.length();

        // Only one separator is inserted, before the last three digits. For example, 12345 (length
        // 5, position 2) becomes "12" + thin space + "345", and 1234567 becomes "1234" + thin
        // space + "567". Values of three characters or fewer are returned unchanged.
        if (length > 3) {
            int position = length - 3;
            formattedValue = new StringBuilder(formattedValue.length()).
                append(formattedValue.substring(0, position)).
                append(thinSpace).
                append(formattedValue.substring(position, length)).
                toString();
        }
        return formattedValue;
    }
    public static void logDebug(Logger logger, String msg) {
        logger.debug(msg);
    }

    public static void logDebug(String tag, String msg) {
        Logger logger = LogUtils.getLogger(tag);
        logDebug(logger, msg);
    }

    /**
     * Fills a fresh DisplayMetrics from the activity window's default display and returns the
     * width in pixels. The activity must still have a window manager.
     */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        return displaymetrics.widthPixels;
    }

    /**
     * Same lookup as getScreenWidth, returning the height in pixels.
     */
    public static int getScreenHeight(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        return displaymetrics.heightPixels;
    }

    /**
     * Returns true only once the current time is strictly past the given timestamp. A timestamp
     * equal to the current millisecond still counts as not expired, and a timestamp of 0 is always
     * expired.
     */
    public static boolean isCacheAgeExpired(long timeInMills){

        long now = System.currentTimeMillis();
        boolean result = now > timeInMills;

        sLogger.debug("Cache age expired ? {}", result);

        return result;
    }

    /**
     * Every toast uses the application context, so callers need no activity. The resource-ID
     * overloads log the resource name through getResourceNameById instead of the text.
     */
    public static void showToast(String text) {

        sLogger.debug("Toast : {}", text);
        Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String msg, int duration) {

        sLogger.debug("Toast : {}", msg);
        Toast.makeText(MyApplication.getInstance(), msg, duration).show();
    }

    public static void showToast(int resId) {

        sLogger.debug("Toast : {}", MyApplication.getInstance().getResourceNameById(resId));
        Toast.makeText(MyApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId, int duration) {

        sLogger.debug("Toast : {}", MyApplication.getInstance().getResourceNameById(resId));
        Toast.makeText(MyApplication.getInstance(), resId, duration).show();
    }

    /**
     * Falls back to the localized R.string.more_details text whenever no price has been cached.
     */
    public static String getNoadsPrice() {

        String noadsPrice = MyApplication.getInstance().getRes().getString(R.string.more_details);
        String cachedPrice = Preference.getNoadsPrice();

        if (cachedPrice != null) {
            noadsPrice = cachedPrice;
        }
        return noadsPrice;
    }

    /**
     * Uses the same null check as getNoadsPrice, so a true result means getNoadsPrice returns the
     * cached price rather than the fallback text.
     */
    public static boolean isNoadsPriceCached() {

        boolean cached = false;
        if (Preference.getNoadsPrice() != null) {
            cached = true;
        }

        if (!cached) {
            sLogger.debug("No ads price wasn't cached earlier");
        }
        return cached;
    }

    /**
     * Bitmap.getByteCount only exists from API 12, so older devices compute row bytes times
     * height. For example, a 100x50 ARGB_8888 bitmap has 400 row bytes, giving 20000 bytes on both
     * paths.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int sizeOf(Bitmap data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return data.getRowBytes() * data.getHeight();
        } else {
            return data.getByteCount();
        }
    }

    public static int getCoinsAmount() {

        return Preference.getCoinsAmount();
    }

    public static boolean isNoAdsPurchased() {

        // The "no_ads2" key must match the one written in saveNoAdsPurchased;
        // isInterstitialAdNeeded relies on this flag.
        boolean result = Preference.isPurchased("no_ads2");

        sLogger.debug("isNoAdsPurchased() returned: " + result);

        return result;
    }

    public static void saveNoAdsPurchased(boolean noAdsPurchased) {

        sLogger.debug("saveNoAdsPurchased() called with: purchased = [" + noAdsPurchased + "]");

        Preference.setPurchase("no_ads2", noAdsPurchased);
    }

    /**
     * Clearing makes the next GoogleAuthUtil.getToken call fetch a fresh token instead of
     * returning the cached one. Both failure types are only logged, so the caller cannot tell
     * whether the clear succeeded.
     */
    public static void clearAccessToken(String token) {

        try {
            sLogger.debug("Access token should be cleared");
            GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.DEBUG, Constants.AnalyticEvents.Action.SPECIAL_CASES,
                "Attempt to clear the access token due to 401 response from the server");

            GoogleAuthUtil.clearToken(MyApplication.getInstance(), token);

        } catch (GoogleAuthException e) {
            sLogger.error("GoogleAuthException while clearing token : ", e);
        } catch (IOException e) {
            sLogger.error("IOException while clearing token : ", e);
        }
    }


    /**
     * Returns an access token for the stored Google account, or null if it can't be obtained.
     */
    public static String getAccessToken(){

        // Any UserRecoverableAuthException from getAccessTokenUnsafe is logged and swallowed here,
        // so callers see only a token or null.
        String token = null;

        try {
            token = getAccessTokenUnsafe();
        } catch (UserRecoverableAuthException e) {
            sLogger.error("UserRecoverableAuthException : ", e);
        }

        return token;
    }

    /**
     * Wraps getAccessTokenUnsafe with wall-clock timing and passes the elapsed milliseconds to
     * logTokenObtainingTime. A UserRecoverableAuthException skips the timing report.
     */
    public static String getAccessTokenUnsafeWithTimeLogging() throws UserRecoverableAuthException {

        long start = System.currentTimeMillis();
        String token = Utils.getAccessTokenUnsafe();
        logTokenObtainingTime(System.currentTimeMillis() - start);

        return token;
    }

    /**
     * Same as {@link #getAccessToken()}, but rethrows {@link UserRecoverableAuthException}.
     */
    public static String getAccessTokenUnsafe() throws UserRecoverableAuthException {

        // The local CLIENT_ID and SCOPE shadow the class fields and hold the same values. Catch
        // order matters: GooglePlayServicesAvailabilityException is a subclass of
        // UserRecoverableAuthException, so it is caught and logged first and is not rethrown. Only
        // other recoverable errors propagate, and the remaining failures leave the token null.
        sLogger.debug("Inside getAccessTokenUnsafe() method()");

        final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
        final String SCOPE = "audience:server:client_id:" + CLIENT_ID;

        String token = null;
        String account = Preference.getUserAccount();

        try {
            // An empty stored account name makes the Account constructor throw
            // IllegalArgumentException, which the last catch turns into a null token.
            Account tempAccount = new Account(account, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
            token = GoogleAuthUtil.getToken(MyApplication.getInstance(), tempAccount, SCOPE);
        } catch (GooglePlayServicesAvailabilityException e) {
            sLogger.error("GooglePlayServicesAvailabilityException : ", e );
        } catch (final UserRecoverableAuthException e) {
            sLogger.error("UserRecoverableAuthException : ", e);
            throw e;
        } catch (GoogleAuthException e) {
            sLogger.error("GoogleAuthException : ", e);
        } catch (IOException e) {
            sLogger.error("IOException", e);
        } catch (IllegalStateException e) {
            sLogger.error("IllegalStateException : ", e);
        } catch (IllegalArgumentException e) {
            sLogger.error("IllegalArgumentException: " + e);
        }

        if (token == null) {
            sLogger.error("Access token is NULL");
        }

        sLogger.debug("Finished token obtaining process");

        return token;
    }

    /**
     * Whole seconds come from integer division, so 12400 ms gives 12 and falls into the "10 - 15
     * seconds" bucket. 4999 ms gives 4 and reports "less than 5 seconds". The raw seconds value is
     * also sent as the analytics event value.
     */
    private static void logTokenObtainingTime(long duration) {

        sLogger.debug("Token obtaining took {} ms", duration);

        int seconds = (int) (duration / 1000);

        String value;
        if (seconds >= 30) {
            value = String.format(Locale.US,"Token obtaining took more than %d seconds", 30);
        } else if (seconds >= 15) {
            value = String.format(Locale.US, "Token obtaining took %1$d - %2$d seconds", 15, 30);
        } else if (seconds >= 10) {
            value = String.format(Locale.US, "Token obtaining took %1$d - %2$d seconds", 10, 15);
        } else if (seconds >= 5) {
            value = String.format(Locale.US, "Token obtaining took %1$d - %2$d seconds", 5, 10);
        } else {
            value = String.format(Locale.US, "Token obtaining took less than %d seconds", 5);
        }
        GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.DEBUG,
                Constants.AnalyticEvents.Action.TIME_TRACKING_TOKEN_OBTAINING, value, seconds);
    }

    /**
     * Uses the package's first install time. The result is true once that time lies at least three
     * days in the past: with three days equal to 259200000 ms, an install exactly 72 hours old
     * gives true, and one 71 hours old gives false. A failed package lookup returns false.
     */
    public static boolean isAppUpdated() {

        try {
            long lastUpdate = MyApplication.getInstance().getPackageManager()
                .getPackageInfo(MyApplication.getInstance().getPackageName(), 0).firstInstallTime;

            long currentTime = System.currentTimeMillis();

            long minimumTimeDelay =
                TimeUnit.MILLISECONDS.convert(ACCEPTABLE_DELAY_DAYS_AMOUNT, TimeUnit.DAYS);

            boolean result = lastUpdate <= currentTime - minimumTimeDelay;

            return result;

        } catch (PackageManager.NameNotFoundException e) {
            sLogger.error("", e);
        }
        return false;
    }

    /**
     * Returns at once when the registered flag is already set; otherwise it performs the network
     * registration, which is why it is marked for a worker thread.
     */
    @WorkerThread
    public static boolean checkUserRegistration() {

        if (Preference.isUserRegistered()) return true;
        sLogger.warn("User hasn't registered yet");

        return registerUser();
    }

    @WorkerThread
    public static boolean registerUser() {

        sLogger.debug("Start registration");

        // The token may be null here, and it is still passed to the server call, which then
        // decides the outcome.
        String accessToken = getAccessToken();

        String locale = Locale.getDefault().toString();
        UserRegistrationResponse response = HttpHelper.registerUser(accessToken, locale, true);

        // On failure the registered flag stays unset, so a later checkUserRegistration call tries
        // again.
        if (response == null || !response.isSuccess()) {
            sLogger.warn("Something went WRONG with registration process!");
            return false;
        }

        UserInfoStruct userInfoStruct = response.getUserInfoStruct();
        // The welcome message is marked as shown unless the user is new to both servers. A user
        // counts as new to the Emojidom server when the info struct is missing or joinedVer is not
        // 1.
        if (!isUserNewForEmojidomServer(response) || !isUserNewForOchatServer(response)) {
            Preference.saveWelcomeMessageDisplayed();
        }

        // The what's-new message is marked as shown when the user is new to the Emojidom server or
        // not new to the Ochat server. It stays pending only for an Emojidom-migrated user the
        // Ochat server reports as new.
        if (isUserNewForEmojidomServer(response) || !isUserNewForOchatServer(response)) {
            Preference.saveWhatsNewMessageDisplayed();
        }

        if (userInfoStruct != null) {
            MediaContent mediaContent = MyApplication.getInstance().getMediaContent();

            updateUserData(userInfoStruct, mediaContent);

            // When the response lists neither purchased packs nor purchased images, the
            // owned-images flag is set true at once; otherwise it is reset to false. The flag
            // feeds warnPurchaseNotRestoredIfNeeded.
            boolean purchasedPack = userInfoStruct.packs != null && userInfoStruct.packs.length > 0;
            boolean purchasedMorePacks = userInfoStruct.images != null && userInfoStruct.images.length > 0;

            if (!purchasedPack && !purchasedMorePacks) {
                Preference.saveOwnedImagesLoaded(true);
            } else {
                Preference.saveOwnedImagesLoaded(false);
            }

            // The categories must be rebuilt after updateUserData has written ownership into
            // MediaContent, because prepareCategoriesDataStruct reads back from it.
            CategoriesDataStruct categoriesData =
                prepareCategoriesDataStruct(userInfoStruct, mediaContent);

            // For users the Ochat server reports as new, the frequently used category is expanded
            // before the structure is stored.
            if (isUserNewForOchatServer(response)) {
                markCategoryAsExpandedBySourcePackId(categoriesData, Constants.FREQUENTLY_USED_PACK_ID);
            }
            mediaContent.updateCategoriesDataStruct(categoriesData);

            // A joinedVer of 1 turns on downloading gifted media as a zip; any other value turns
            // it off.
            Preference.saveDownloadGiftedMediaAsZip(userInfoStruct.joinedVer == 1);
        }
        // The registered flag is set even when the response carried no user info, so registration
        // is not retried in that case.
        Preference.setUserRegistered(true);
        sLogger.debug("Done");
        return true;
    }

    private static boolean isUserNewForOchatServer(UserRegistrationResponse response) {

        // Relies on the server's own new-user flag, unlike isUserNewForEmojidomServer, which looks
        // at joinedVer.
        return response.isUserNew();
    }

    private static boolean isUserNewForEmojidomServer(UserRegistrationResponse response) {

        UserInfoStruct struct = response.getUserInfoStruct();
        // A missing info struct counts as new, so callers get true rather than a null dereference.
        return struct == null || struct.joinedVer != 1;
    }

    /**
     * Runs in two steps on the stored categories: first merge the user's purchases with the pack
     * data, then reorder. The reorder receives both the original and the merged structure.
     */
    private static CategoriesDataStruct prepareCategoriesDataStruct(UserInfoStruct userstruct, MediaContent mediaContent) {

        CategoriesDataStruct categoriesData = mediaContent.getCategoriesDataStruct();

        CategoriesDataHelper helper = new CategoriesDataHelper();

        PacksDataStruct packsStruct = mediaContent.getPacksData();
        CategoriesDataStruct updatedData =
            helper.updateCategoriesStructWithPurchasedContent(categoriesData, packsStruct, userstruct);

        return helper.reorderCategories(categoriesData, updatedData, packsStruct);
    }

    /**
     * Null input or collections are ignored and null entries are skipped. Every category whose
     * source pack matches is expanded, not just the first.
     */
    private static void markCategoryAsExpandedBySourcePackId(final CategoriesDataStruct categoriesData,
                                                             final int packId) {

        if (categoriesData == null || categoriesData.collections == null) return;

        for (CategoriesDataStruct.CategoryStruct collection : categoriesData.collections) {
            if (collection == null) continue;

            if (collection.sourceCollection == packId) {
                collection.expanded = true;
            }
        }
    }

    /**
     * Null arguments return false before any preference is written. Coins and the no-ads flag are
     * saved before the database update, so they persist even when that update reports no change.
     * The has-purchases flag is only ever set to true here and never cleared.
     */
    public static boolean updateUserData(UserInfoStruct userInfoStruct, MediaContent mediaContent) {

        sLogger.debug("Update DB with user info");

        if (userInfoStruct == null || mediaContent == null) return false;

        long start = System.currentTimeMillis();

        Preference.setCoinsAmount(userInfoStruct.coinsBalance);
        Utils.saveNoAdsPurchased(userInfoStruct.noads);

        int[] packs = userInfoStruct.packs;
        int[] images = userInfoStruct.images;

        boolean hasPurchases = (packs != null && packs.length > 0)
            || (images != null && images.length > 0);

        if (hasPurchases) {
            Preference.saveUserHasPurchases(true);
        }
        boolean updated = mediaContent.updateUserInfo(userInfoStruct);

        // The synced flag is written only on its first successful update and never reset by this
        // method.
        if (updated && !Preference.isOwnershipInfoSynced()) {
            Preference.saveOwnershipInfoSynced(true);
        }

        // joinedVer 1 is the same value isUserNewForEmojidomServer treats as an existing user.
        if (userInfoStruct.joinedVer == 1) {
            Preference.saveUserMigrated(true);
        }
        sLogger.debug("User's info was updated on the client ? {}", updated);

        sLogger.debug("Updating user's info on the client took {} ms", System.currentTimeMillis() - start);
        return updated;
    }

    /**
     * Before API 11, View.setAlpha does not exist, so a zero-length AlphaAnimation with fillAfter
     * holds the view at the requested alpha. That alpha is visual only and does not change the
     * view's properties. A null view is ignored.
     */
    @SuppressLint("NewApi")
    public static void setAlpha(View view, float alpha) {
        if (view == null) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);

            view.startAnimation(animation);
        } else {
            view.setAlpha(alpha);
        }
    }

    public static String getLanguage() {

        return Locale.getDefault().getLanguage();
    }

    public static void startInitService(Context context) {

        Intent service = new Intent(context, InitService.class);
        context.startService(service);
    }

    /**
     * Builds the same explicit InitService intent as startInitService, so it stops that service
     * only.
     */
    public static void stopService(Context context) {

        Intent service = new Intent(context, InitService.class);
        context.stopService(service);
    }

    public static void logPlusButtonClick(Logger logger, boolean mainFlow) {

        // Any flow other than the main one is logged as "IM".
        logger.debug("Plus button was click in {} flow", mainFlow ? "main" : "IM");
    }

    /**
     * The Google Analytics event always fires, with a label chosen by flow, and a single Firebase
     * event follows it in both cases.
     */
    public static void logShopEvent(boolean mainFlow) {

        if (mainFlow) {
            GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.UI, Constants.AnalyticEvents.Action.SHOP_OPENED,
                "Shop opened in main flow");
        } else {
            GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.UI, Constants.AnalyticEvents.Action.SHOP_OPENED,
                "Shop opened in IM flow");
        }
        FirebaseAnalyticsHelper.trackEvent("open_collections");
    }

    public static void setCoinsTextColor(TextView coinsText, int availableCoins) {

        // Zero or negative balances use the alert color; any positive balance uses the normal
        // color.
        int color = MyApplication.getInstance().getRes()
            .getColor(availableCoins > 0 ? R.color.coins_amount : R.color.coins_amount_alert);

        coinsText.setTextColor(color);
    }

    public static void setCoinsTextSize(TextView coinsText, int availableCoins) {

        // Balances above 999, that is four or more digits, switch to the smaller dimension. The
        // value is a pixel size, hence COMPLEX_UNIT_PX.
        float size = MyApplication.getInstance().getRes()
            .getDimension(availableCoins > 999 ? R.dimen.coins_amount_text_size_small :
                R.dimen.coins_amount_text_size);

        coinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Detaches background drawable callbacks recursively, then removes the children of each
     * ViewGroup. AdapterView is excluded because its removeAllViews throws
     * UnsupportedOperationException, so its children are not visited either. The view itself must
     * not be null.
     */
    public static void unbindDrawables(View view) {

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Returns 0 when the package is not installed, so 0 also means "absent".
     */
    public static int getVersionCode(String packageName) {

        try {
            return  MyApplication.getInstance().getPackageManager()
                    .getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Every request carries the same fixed list of registered test device IDs.
     */
    public static AdRequest getAdRequest() {

        return new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("300A6266626DDE52DA1125ABB9703966")
                .addTestDevice("8FAB3055F259DC435C659104F38716F9")
                .addTestDevice("AFCDC31491C3A918725537BF08DCEB8A")
                .addTestDevice("4635F6CA74D9CC512B414C46DE02EAB5")
                .addTestDevice("D37E08AB5E50081D81E5E74E8708B4D5")
                .addTestDevice("656DBE88CE83B89A9314E652E93E1B1B")
                .addTestDevice("91FB21561310EDCDA608ED7BF2DE0D5E")
                .addTestDevice("4D3EC8CE6865C66FF93AB4DDEA8FA0F1")
                .addTestDevice("812077760CC979DC066442665572391E")
                .addTestDevice("7D2F6F298DA7CEB488D9FC54F24CE79F")
                .addTestDevice("CC874C35FFB44754C9EC7E404659517C")
                .addTestDevice("1052B0CC9AC49145F6C6BF32C98D4083").build();
    }

    /**
     * Ads never show once no-ads is purchased. Otherwise they show on odd counts from 3 upward: 3,
     * 5 and 7 give true, while 1, 2 and 4 give false.
     */
    public static boolean isInterstitialAdNeeded(final int showAdCount) {

        if (isNoAdsPurchased()) return false;
        final int interstitialAdOffset = 3;
        boolean result = showAdCount >= interstitialAdOffset && (showAdCount % 2 != 0);

        sLogger.debug("isInterstitialAdNeeded({}) = {}", showAdCount, result);
        return result;
    }

    /**
     * Scales by the display density: 16 dp at density 2.0 gives 32.0 px.
     */
    public static float dpToPx(Resources res, int dp) {

        Resources r = res;
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                r.getDisplayMetrics());
    }

    /**
     * Only the presence of the package matters; the activity info requested with GET_ACTIVITIES is
     * discarded.
     */
    public static boolean isEmojidomMakerInstalled(Context context) {

        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo("com.galrivia.emojidommaker", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static void showOchatInGooglePlay(Context context) {

        sLogger.debug("showOchatInGooglePlay() called");
        showAppInGooglePlay(context, "com.galrivia.ochat");
    }

    public static void showEmojidomGifAnimatedInGooglePlay(Context context) {

        sLogger.debug("showOchatInGooglePlay() called");
        showAppInGooglePlay(context, "com.galrivia.ochatanimated");
    }

    private static void showAppInGooglePlay(Context context, String appId) {

        try {
            Uri uri = Uri.parse("market://details?id=" + appId);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));

        } catch (ActivityNotFoundException anfe) {
            sLogger.warn("Google Play is not installed, let launch a browser instead.");
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appId);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    public static boolean isAdultMediaContentAvailable() {

        return MyApplication.getInstance().isAdultMediaContentAvailable();
    }

    /**
     * A null pack cannot be purchased, while missing category data allows the purchase. The first
     * category whose source pack ID matches decides, blocking the purchase when it is owned. With
     * no matching category the pack counts as purchasable.
     */
    public static boolean canPackBePurchased(PacksDataStruct.PackStruct pack,
                                             CategoriesDataStruct categoriesData) {

        if (pack == null) return false;

        if (categoriesData == null || categoriesData.collections == null) return true;

        for (CategoriesDataStruct.CategoryStruct category : categoriesData.collections) {

            if (category.sourceCollection == pack.packID) {
                return !category.owned;
            }
        }
        return true;
    }

    /**
     * Media counts as purchasable unless its ID already appears among the owned media. A null
     * media item returns false, and missing ownership data returns true.
     */
    public static boolean canMediaBePurchased(final PacksDataStruct.MediaStruct media,
                                              final CategoriesDataStruct categoriesData) {
        if (media == null) return false;

        if (categoriesData == null || categoriesData.allMedia == null) return true;

        for (CategoriesDataStruct.OwnedMediaStruct ownedMedia : categoriesData.allMedia) {

            if (ownedMedia.mID == media.mID) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any failure yields 0, so callers must treat 0 as unknown rather than as a core count.
     */
    public static int getProcessorCoresCount() {

        int result = 0;

        try {
            Runtime runtime = Runtime.getRuntime();
            if (runtime != null) {
                result = runtime.availableProcessors();
            }
        } catch (Exception e) {
            sLogger.warn("Failed to get processor cores amount", e);
        }

        return result;
    }

    public static long getVMMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Used heap is the currently reserved heap minus its free part, not the maximum from
     * getVMMaxMemory.
     */
    public static long getAllocatedVMMemory() {
        Runtime runtime = Runtime.getRuntime();

        return runtime.totalMemory() - runtime.freeMemory();
    }

    /** Reads the whole stream as UTF-8 text and closes the stream.
     *
     * @param stream
     * @return the stream content as a String
     * @throws IOException
     */
    public static String inputStreamToString( InputStream stream) throws IOException {

        // Decodes as UTF-8 in 1024-char chunks into a StringWriter. The stream is closed quietly
        // in finally even when a read throws, and the IOException still propagates.
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                new InputStreamReader(stream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            IOUtils.closeQuietly(stream);
        }
        return writer.toString();
    }


    @NonNull
    public static String extractSchemeToLog(String url) {

        // Tries the emoji path pattern first and falls back to the zip pattern only when that
        // finds nothing. Empty input, or a URL matching neither pattern, yields "" and never null.
        if (StringUtils.isEmpty(url)) return "";

        String res = extractSchemeForEmojisAndPackIconsAndPackZip(url);

        if (StringUtils.isEmpty(res)) {
            res = extractSchemeForPackIconsZip(url);
        }
        return res;
    }

    @NonNull
    private static String extractSchemeForPackIconsZip(@NonNull String url) {

        // e.g. .../files/animoji/animoji-weather-1.zip
        String regex = "/[a-zA-Z]+/[a-zA-Z]+-[a-zA-Z]+-\\d+\\.[a-z]+";

        // Returns only the first match. A URL ending in "/animoji/animoji-weather-1.zip" gives
        // exactly that substring.
        Matcher matcher = Pattern.compile(regex).matcher(url);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    @NonNull
    private static String extractSchemeForEmojisAndPackIconsAndPackZip(@NonNull String url) {

        // e.g. .../files/animoji/3/j1343.gif
        String regex = "/[a-zA-Z]+/\\d+/[a-z]\\d+\\.[a-z]+";

        // The single-letter-plus-digits file name is required, so "/animoji/3/j1343.gif" matches
        // but a name like "icon1.gif" does not.
        Matcher matcher = Pattern.compile(regex).matcher(url);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    public static String getBuildInfo(Context context) {

        // The build label and timestamp are fixed literals; only the date layout varies with the
        // context's locale and clock settings.
        return String.format(Locale.US, "Build: %1$s,\n built %2$s by %3$s",
            "20180731_#35.apk", DateUtils.formatDateTime(context, 1603113164094L,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_NUMERIC_DATE),
            "Alex Sample");
    }

    /**
     * Same market-then-web fallback as showAppInGooglePlay, written out for the adult plugin
     * package.
     */
    public static void showOchatAdultPluginInGooglePlay(Context context) {

        sLogger.debug("showOchatAdultPluginInGooglePlay() called");

        try { Uri uri = Uri.parse("market://details?id="
            + "com.galrivia.ochatadult");
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException anfe) {
            sLogger.warn("Google Play is not installed, let's launch a browser instead.");
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
                + "com.galrivia.ochatadult");
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    public static boolean isAdultPluginInstalled(Context context) {

        PackageManager pm = context.getPackageManager();

        boolean installed;
        try {
            pm.getPackageInfo("com.galrivia.ochatadult", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static void launchAdultPlugin(Context context) {

        PackageManager pm = context.getPackageManager();
        // The launch intent is null when the plugin is not installed or has no launcher activity;
        // in that case nothing starts and only a debug line is logged.
        Intent intent = pm.getLaunchIntentForPackage("com.galrivia.ochatadult");

        if (intent != null) {
            context.startActivity(intent);
        } else {
            sLogger.debug("Can't launch adult plugin, the intent for package is null");
        }
    }

    public static boolean isAdultContentEnabledInPlugin(Context context) {

        long start = System.currentTimeMillis();

        Cursor cursor = null;
        try {
            // Any exception from the plugin's content provider query is logged and leaves the
            // cursor null, which produces false.
            cursor = context.getContentResolver().query(Constants.ADULT_CONTENT_URI,null,null,null,null);
        } catch (Exception e) {
            sLogger.error("Failed to get data from Adult plugin", e);
        }
        int showAdult = 0;

        if (cursor != null) {
            // Only the first row's showAdult column is read, and only the value 1 enables adult
            // content. An empty cursor keeps the default of 0.
            if (cursor.moveToFirst()) {
                showAdult = cursor.getInt(cursor.getColumnIndex("showAdult"));
            }
            cursor.close();
        }
        boolean result = 1 == showAdult;

        sLogger.debug("isAdultContentEnabledInPlugin(): returned: {}, checking took {} ms",
            result, (System.currentTimeMillis() - start));

        return result;
    }

    public static boolean isEmojidomGifInstalled(Context context) {

        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.galrivia.ochatanimated", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Once the GIF app is found installed, the main-flow banner dismissal is saved and false is
     * returned; otherwise the stored flag is returned unchanged.
     */
    public static boolean isBannerNeededForMainFlow() {

        boolean result = Preference.isBannerNeededForMainFlow();
        if (result && isEmojidomGifInstalled(MyApplication.getInstance())) {
            result = false;
            Preference.dismissBannerForMainFlow();
        }
        return result;
    }

    /**
     * Same pattern as isBannerNeededForMainFlow, using the IM-flow banner preference.
     */
    public static boolean isBannerNeededForIMFlow() {

        boolean result = Preference.isBannerNeededForIMFlow();
        if (result && isEmojidomGifInstalled(MyApplication.getInstance())) {
            result = false;
            Preference.dismissBannerForIMFlow();
        }
        return result;
    }

    /**
     * Same pattern, using the collections-page banner preference.
     */
    public static boolean isBannerNeededForCollectionsPage() {

        boolean result = Preference.isBannerNeededForCollectionsPage();
        if (result && isEmojidomGifInstalled(MyApplication.getInstance())) {
            result = false;
            Preference.dismissBannerForCollectionsPage();
        }
        return result;
    }

    /**
     * The adult banner is shown until it has been dismissed. Finding the plugin installed saves
     * the dismissal and returns false.
     */
    public static boolean isAdultBannerNeededForCollectionsPage() {

        boolean result = !Preference.isAdultPluginDismissed();
        if (result && isAdultPluginInstalled(MyApplication.getInstance())) {
            result = false;
            Preference.saveAdultBannerDismissed(true);
        }
        return result;
    }

    public static Uri getUri(Context context, File file) {

        if (AppInfo.hasNougat()) {
            return FileProvider.getUriForFile(context, context.getString(R.string.provider_authority), file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Maps a trim-memory level to its constant name for logging; any level not listed yields "".
     */
    public static String getTrimNameByLevel(int level) {

        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                return "TRIM_MEMORY_RUNNING_MODERATE";

            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                return "TRIM_MEMORY_RUNNING_LOW";

            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                return "TRIM_MEMORY_RUNNING_CRITICAL";

            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                return "TRIM_MEMORY_UI_HIDDEN";

            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                return "TRIM_MEMORY_BACKGROUND";

            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                return "TRIM_MEMORY_MODERATE";

            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                return "TRIM_MEMORY_COMPLETE";
        }
        return "";
    }
}
