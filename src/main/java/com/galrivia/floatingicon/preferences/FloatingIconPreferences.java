/*
 * Keeps the floating icon's settings in one private SharedPreferences file, which is opened once
 * and cached in a static field for every later call. Boolean flags are each written with commit()
 * and read back with their own default. Icon positions are stored as Gson JSON of a Point under a
 * key built from an app's package name and an integer. The list of packages that should not get
 * the icon is one string joined by "-". The add, get, remove, clear and isTopIconNeededForApp
 * methods all read or write that single key, so they must agree on its format.
 */
package com.galrivia.floatingicon.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.galrivia.floatingicon.models.SupportedAppsInfo;
import com.galrivia.floatingicon.utils.LogUtils;

import org.apache.commons.lang3.ArrayUtils;

public class FloatingIconPreferences {

    private static final String PREFERENCE_NAME = "top_icon_preferences";
    private static final String TAG = "FloatingIconPreferences";

    /**
     * Used as the joining text and also as the regex passed to split. A hyphen outside brackets is
     * literal, so "a-b" splits into "a" and "b". A stored name that itself contains "-" would come
     * back as separate pieces.
     */
    private static final String REGEX_SPLITTER = "-";
    public static final String PREF_PACKAGE_NAMES_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED =
            "pref_apps_for_which_top_icon_is_not_needed";
    private static final String PREF_RUNNING_PROCESS_PROHIBITED = "pref_running_process_prohibited";
    public static final String PREF_TOP_ICON_ENABLED = "pref_top_icon_enabled";
    private static final String PREF_USAGE_STATS_CHECK_VERIFICATION_PERFORMED =
            "pref_usage_stats_check_verification_performed";
    private static final String PREF_USAGE_STATS_CHECK_VERIFIED = "pref_usage_stats_check_verified";
    private static final String PREF_USAGE_STATS_GRANTING_NECESSITY_CHECKED =
            "pref_usage_stats_granting_necessity_checked";
    private static final String PREF_IS_FIRST_LOADING_APPS_LIST_FOR_FLOATING_ICON =
            "pref_is_first_loading_apps_list_for_floating_icon";
    public static final String PREF_IS_EDUCATIONAL_OVERLAY_NEEDED = "pref_is_educational_overlay_needed";
    public static final String PREF_IS_FLOATING_ICON_FIREBASE_EVENT_SENT =
            "pref_is_floating_icon_firebase_event_sent";

    /**
     * Filled by the first call that reaches getSharedPreferences. From then on every method shares
     * this instance.
     */
    private static SharedPreferences mSharedPreferences;

    public static final String ICON_POSITION = "icon_pos";
    private static Gson GSON = new Gson();

    /**
     * Only the first caller's Context is used to open the file. Once the field is set, the context
     * argument is not read here, so a null context then still returns the cached instance.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        if (mSharedPreferences == null)
            mSharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return mSharedPreferences;
    }

    /**
     * The argument is stored unchanged under the "verified" key. Note that
     * isUsageStatsCheckVerified returns true until this has been saved.
     */
    public static void saveUsageStatsCheckVerified(Context context, boolean isError) {
        LogUtils.debug(context, TAG,
                "Save to preferences: saveUsageStatsCheckVerified = " + isError);

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_USAGE_STATS_CHECK_VERIFIED, isError);
        editor.commit();
    }

    public static boolean isUsageStatsCheckVerified(Context context) {
        // Defaults to true when nothing has been saved yet.
        boolean isError = getSharedPreferences(context).getBoolean(PREF_USAGE_STATS_CHECK_VERIFIED, true);

        LogUtils.debug(context, TAG, "Preferences: is is usage stats check verified ? " + isError);
        return isError;
    }

    public static void saveUsageStatsGrantingNecessityChecked(Context context, boolean isChecked) {
        LogUtils.debug(context, TAG,
                "Save to preferences: saveUsageStatsGrantingNecessityChecked = " + isChecked);

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_USAGE_STATS_GRANTING_NECESSITY_CHECKED, isChecked);
        editor.commit();
    }

    public static boolean isUsageStatsGrantingNecessityChecked(Context context) {
        boolean isChecked = getSharedPreferences(context).getBoolean(PREF_USAGE_STATS_GRANTING_NECESSITY_CHECKED, false);

        LogUtils.debug(context, TAG, "Preferences: is usage stats granting necessity checked? " + isChecked);
        return isChecked;
    }

    /**
     * The flag is committed before the debug log runs. The reader defaults it to false.
     */
    public static void saveUsageStatsCheckVerificationPerformed(Context context, boolean failedCombinedPermissionError) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_USAGE_STATS_CHECK_VERIFICATION_PERFORMED, failedCombinedPermissionError);
        editor.commit();
        LogUtils.debug(context, TAG,
                "Save to preferences: saveUsageStatsCheckVerificationPerformed = " + failedCombinedPermissionError);
    }

    public static boolean isUsageStatsCheckVerificationPerformed(Context context) {
        boolean isError =
                getSharedPreferences(context).getBoolean(PREF_USAGE_STATS_CHECK_VERIFICATION_PERFORMED, false);
        LogUtils.debug(context, TAG,
                "Preferences: is usage stats check verification performed ? " + isError);
        return isError;
    }

    public static void saveRunningProcessProhibited(Context context, boolean isProhibited) {
        LogUtils.debug(context, TAG,
                "Save to preferences: save running process prohibited = " + isProhibited);

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_RUNNING_PROCESS_PROHIBITED, isProhibited);
        editor.commit();
    }

    public static boolean isRunningProcessProhibited(Context context) {

        // A null context returns false before any preference access or logging.
        if (context == null)
            return false;

        boolean isProhibited =
                getSharedPreferences(context).getBoolean(PREF_RUNNING_PROCESS_PROHIBITED, false);
        LogUtils.debug(context, TAG, "isRunningProcessProhibited() returns " + isProhibited);
        return isProhibited;
    }

    public static void saveTopIconEnabled(Context context, boolean isTopIconEnabled) {
        LogUtils.debug(context.getApplicationContext(), TAG,
                "saveTopIconEnabled() called with: isTopIconEnabled = [" + isTopIconEnabled + "]");
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_TOP_ICON_ENABLED, isTopIconEnabled);
        editor.commit();
    }

    public static boolean isTopIconEnabled(Context context) {
        // Defaults to true, so the icon counts as enabled until false is saved.
        return getSharedPreferences(context).getBoolean(PREF_TOP_ICON_ENABLED, true);
    }

    /**
     * Returns null in two cases: when no position was saved for this app and integer, or when the
     * stored JSON fails to parse (the error is logged). For example, package "com.example.chat"
     * with value 1 reads key "icon_poscom.example.chat1".
     */
    @Nullable
    public static Point getIconPosition(Context context, SupportedAppsInfo.ImWithIcon app, int dynamicRes) {
        String preFsKey = getKeyForIconPosition(app, dynamicRes);
        String jsonIconPos = getSharedPreferences(context).getString(preFsKey, null);
        if (jsonIconPos != null) {
            try {
                // Gson fills Point's public x and y fields, so {"x":10,"y":200} becomes Point(10,
                // 200).
                return GSON.fromJson(jsonIconPos, Point.class);
            } catch (JsonSyntaxException e) {
                LogUtils.error(context.getApplicationContext(), TAG, "Failed to parse icon position : " + e.getMessage());
            }
        }
        return null;
    }

    public static void saveIconPosition(Context context, SupportedAppsInfo.ImWithIcon app, Point point, int dynamicRes) {
        String preFsKey = getKeyForIconPosition(app, dynamicRes);
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // Point(10, 200) is stored as {"x":10,"y":200}. getIconPosition reads this back from the
        // same key.
        String jsonIconPos = GSON.toJson(point);
        editor.putString(preFsKey, jsonIconPos);
        editor.commit();
    }

    /**
     * Clears only the keys built with values 1 and 2. SharedPreferences treats putString with null
     * as removing the key, so getIconPosition then returns null for them. Positions saved under
     * any other value are kept.
     */
    public static void resetIconPosition(Context ctx, SupportedAppsInfo.ImWithIcon app) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        String portIconPos = getKeyForIconPosition(app, 1);
        String landIconPos = getKeyForIconPosition(app, 2);
        editor.putString(landIconPos, null);
        editor.putString(portIconPos, null);
        editor.commit();
    }

    private static String getKeyForIconPosition(SupportedAppsInfo.ImWithIcon app, int dynamicRes) {
        // The parts are joined with no separator, e.g. "icon_pos" + "com.example.chat" + 2 gives
        // "icon_poscom.example.chat2".
        return ICON_POSITION + app.packageName + dynamicRes;
    }

    /**
     * Appends with no duplicate check, so adding the same name twice stores it twice. Adding "a"
     * and then "b" gives "a-b".
     */
    public static void addPackageNameForWhichTopIconIsNotNeeded(Context context, String packageName) {
        LogUtils.debug(context.getApplicationContext(), TAG,
                "addPackageNameForWhichTopIconIsNotNeeded() called with: packageName = [" + packageName + "]");
        String packageNamesString =
                getSharedPreferences(context).getString(PREF_PACKAGE_NAMES_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED, "");

        // The first entry gets no leading separator, so split never yields an empty first element.
        if (packageNamesString.isEmpty()) {
            packageNamesString += packageName;
        } else {
            packageNamesString += REGEX_SPLITTER + packageName;
        }

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(PREF_PACKAGE_NAMES_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED, packageNamesString);
        editor.commit();
    }

    public static String[] getPackageNamesForWhichTopIconIsNotNeeded(Context context) {
        String packageNamesString =
                getSharedPreferences(context).getString(PREF_PACKAGE_NAMES_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED, "");

        // Without this check, split on "" would return a one-element array holding "". The check
        // makes an empty list come back as zero entries.
        if (packageNamesString.isEmpty())
            return new String[]{};

        return packageNamesString.split(REGEX_SPLITTER);
    }

    /**
     * A null name is treated as needing the icon. Otherwise a name must exactly equal a stored
     * entry to be excluded.
     */
    public static boolean isTopIconNeededForApp(Context context, String myAppPackageName) {
        if (myAppPackageName == null) {
            LogUtils.debug(context.getApplicationContext(), TAG, "App package name is null");
            return true;
        }

        String[] notNeededForPackages = getPackageNamesForWhichTopIconIsNotNeeded(context);

        for (String packageName : notNeededForPackages) {
            if (packageName.equals(myAppPackageName))
                return false;
        }

        return true;
    }

    /**
     * Remove application package from list
     */
    public static void removePackageNameForWhichTopIconIsNotNeeded(Context context, String packageName) {
        String packageNamesString =
                getSharedPreferences(context).getString(PREF_PACKAGE_NAMES_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED, "");
        // There is no empty check here. An empty stored string splits to [""], and that rebuilds
        // back to "" when the name is not found.
        String[] packageNames = packageNamesString.split(REGEX_SPLITTER);

        // Removes only the first matching entry. If the name is absent, the returned array holds
        // the same entries. With stored "a-a", removing "a" leaves "a".
        packageNames = ArrayUtils.removeElement(packageNames, packageName);

        String newAppsListString = "";

        // Rejoins the remaining entries in their order with the separator. Removing "b" from
        // "a-b-c" saves "a-c".
        for (String appPackageName : packageNames) {
            if (newAppsListString.isEmpty())
                newAppsListString += appPackageName;
            else
                newAppsListString += REGEX_SPLITTER + appPackageName;
        }


        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(PREF_PACKAGE_NAMES_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED, newAppsListString);
        editor.commit();
    }

    public static void clearAppsForWhichTopIconIsNotNeeded(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // Writes an empty string rather than removing the key. Both the getter and the remove
        // method treat "" as an empty list.
        editor.putString(PREF_PACKAGE_NAMES_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED, "");
        editor.commit();
    }

    public static boolean isFirstLoadingAppsListForFloatingIcon(Context context) {
        // Defaults to true until saveFirstLoadingAppsListForFloatingIcon stores false.
        return getSharedPreferences(context)
                .getBoolean(PREF_IS_FIRST_LOADING_APPS_LIST_FOR_FLOATING_ICON, true);
    }

    public static void saveFirstLoadingAppsListForFloatingIcon(Context context, boolean isFirstLoading) {
        LogUtils.debug(context.getApplicationContext(), TAG,
                "saveFirstLoadingAppsListForFloatingIcon() called with: isFirst = [" + isFirstLoading + "]");
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_IS_FIRST_LOADING_APPS_LIST_FOR_FLOATING_ICON, isFirstLoading);
        editor.commit();
    }

    public static void saveEducationalOverlayNeeded(Context context, boolean isNeeded) {
        LogUtils.debug(context.getApplicationContext(), TAG,
                "saveEducationalOverlayNeeded() called with: isNeeded = [" + isNeeded + "]");

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_IS_EDUCATIONAL_OVERLAY_NEEDED, isNeeded);
        editor.commit();
    }

    public static boolean isEducationalOverlayNeeded(Context context) {
        // Defaults to true, so the overlay counts as needed until false is saved.
        return getSharedPreferences(context).getBoolean(PREF_IS_EDUCATIONAL_OVERLAY_NEEDED, true);
    }

    public static boolean isFloatingIconFirebaseEventSent(Context context) {
        // Defaults to false until saveFloatingIconFirebaseEventSent stores true.
        return getSharedPreferences(context).getBoolean(PREF_IS_FLOATING_ICON_FIREBASE_EVENT_SENT, false);
    }

    public static void saveFloatingIconFirebaseEventSent(Context context, boolean sent) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_IS_FLOATING_ICON_FIREBASE_EVENT_SENT, sent);
        editor.commit();
    }

}
