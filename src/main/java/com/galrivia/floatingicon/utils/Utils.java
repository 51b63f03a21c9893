/*
 * Builds the sorted list of apps that can receive a shared PNG image, and groups Android-version
 * checks for overlay permission, usage-stats access, overlay window type and service start.
 * getAppsListForFloatingIcon queries the package manager, reads each app's enabled state from
 * preferences, loads icons, then passes the result to sortApps. The other static methods stand
 * alone and share no state.
 */
package com.galrivia.floatingicon.utils;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.WindowManager;

import com.galrivia.floatingicon.callbacks.OutOfMemoryErrorCallback;
import com.galrivia.floatingicon.models.AppInfoForFloatingIcon;
import com.galrivia.floatingicon.models.SupportedAppsInfo;
import com.galrivia.floatingicon.preferences.FloatingIconPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Utils {
    private static final String TAG = "Utils";

    public static final boolean FLOATING_ICON_FEATURE_ENABLED = true;


    /**
     * Returns an empty list, not a partial one, when any icon load runs out of memory; the
     * callback is optional.
     */
    public static List<AppInfoForFloatingIcon> getAppsListForFloatingIcon(final Context context,
                                                                          @Nullable final OutOfMemoryErrorCallback oomEcallback) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/png");
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> resolved = packageManager.queryIntentActivities(intent, 0);
        final List<AppInfoForFloatingIcon> appInfoForFloatingIcons = new ArrayList<>();
        // Holds the last added package so that consecutive share activities from one package
        // produce a single entry; a duplicate that is not adjacent in the resolved list is still
        // added.
        String imPackageName = "";
        for (ResolveInfo info : resolved) {
            final String packageName = info.activityInfo.packageName;
            // The hard-coded package is always left out of the list.
            if (packageName.equals("com.galrivia.ochat")) {
                continue;
            }
            if (packageName.equals(imPackageName)) {
                continue;
            }
            final String appName = info.activityInfo.applicationInfo.loadLabel(packageManager).toString();

            final boolean isTopIconEnabledForApp;
            // On the first load the enabled flag comes from the known-IM package set rather than
            // from stored per-app preferences.
            if (FloatingIconPreferences.isFirstLoadingAppsListForFloatingIcon(context)) {
                // If first app loading, make familiar IM apps enabled
                isTopIconEnabledForApp = SupportedAppsInfo.ImWithIcon.isImWithPackageNamePresent(packageName);
            } else {
                // If not first load, get the real status of the top icon for the app by the packageName
                isTopIconEnabledForApp = FloatingIconPreferences.isTopIconNeededForApp(context, packageName);
            }
            // Loading icons may run out of memory; in that case ask the user to restart the app
            final Drawable imageDrawable;
            // The whole list is abandoned on the first failed icon, so later apps are never
            // examined.
            try {
                imageDrawable = info.loadIcon(packageManager);
            } catch (final OutOfMemoryError oomError) {
                if (oomEcallback != null) {
                    oomEcallback.askUserToRestartApp();
                }
                return new ArrayList<>();
            }
            appInfoForFloatingIcons.add(new AppInfoForFloatingIcon(imageDrawable, appName, isTopIconEnabledForApp, packageName));
            // Updated only after a successful add, so skipped packages never become the comparison
            // value.
            imPackageName = packageName;
        }
        sortApps(appInfoForFloatingIcons);
        return appInfoForFloatingIcons;
    }

    @VisibleForTesting
    public static void sortApps(final List<AppInfoForFloatingIcon> appInfoForFloatingIcons) {
        // Rebuilt on every call; its position defines the fixed order at the top of the list.
        final List<String> ORDERED_ENTRIES = Arrays.asList(
                SupportedAppsInfo.IM.WHATSAPP.packageName,
                SupportedAppsInfo.ImWithIcon.FB_MESSENGER.packageName,
                SupportedAppsInfo.ImWithIcon.MESSENGER.packageName,
                SupportedAppsInfo.ImWithIcon.SAMSUNG_MESSAGES.packageName,
                SupportedAppsInfo.ImWithIcon.MESSENGER_MARSHMALLOW.packageName

        );
        // Sorts in place in three tiers: listed packages first by list position, then enabled apps
        // before disabled ones, then case-insensitive app name. Example: WhatsApp (index 0)
        // against Samsung Messages (index 3) gives 0 - 3 = -3, so WhatsApp comes first.
        Collections.sort(appInfoForFloatingIcons, new Comparator<AppInfoForFloatingIcon>() {
            @Override
            public int compare(AppInfoForFloatingIcon appInfoForFloatingIcon, AppInfoForFloatingIcon anotherAppInfoForFloatingIcon) {
                final String packageName = appInfoForFloatingIcon.getPackageName();
                final String anotherPackageName = anotherAppInfoForFloatingIcon.getPackageName();
                if (ORDERED_ENTRIES.contains(packageName) && ORDERED_ENTRIES.contains(anotherPackageName)) {
                    // Both are ordered entries: compare their order in the list
                    return ORDERED_ENTRIES.indexOf(packageName) - ORDERED_ENTRIES.indexOf(anotherPackageName);
                } else if (ORDERED_ENTRIES.contains(packageName)) {
                    return -1;
                } else if (ORDERED_ENTRIES.contains(anotherPackageName)) {
                    return 1;
                } else if (appInfoForFloatingIcon.isTopIconEnabled() && !anotherAppInfoForFloatingIcon.isTopIconEnabled()) {
                    return -1;
                } else if (!appInfoForFloatingIcon.isTopIconEnabled() && anotherAppInfoForFloatingIcon.isTopIconEnabled()) {
                    return 1;
                } else {
                    return appInfoForFloatingIcon.getAppName().compareToIgnoreCase(anotherAppInfoForFloatingIcon.getAppName());
                }
            }
        });
    }

    /**
     * Versions where the helper check fails are treated as always allowed; any exception from the
     * platform call is logged and counted as not allowed.
     */
    public static boolean canDrawOverlays(final @NonNull Context context) {
        if (AppInfoHelper.hasMarshmallow()) {
            try {
                return Settings.canDrawOverlays(context);
            } catch (final Exception e) {
                LogUtils.error(context, TAG,
                        "Exception caused by Settings.canDrawOverlays() " + e.toString());
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * We need usage stats permission so that we know when to show the top icon and when not to
     * @param context
     * @return boolean that shows if the usage permission enabled
     */
    @TargetApi(21)
    public static boolean isUsageStatsEnabled(final @Nullable Context context) {
        // A null context is reported as not enabled, which also keeps getAppOpsManager from
        // returning null below.
        if (context == null) {
            return false;
        }
        if (!AppInfoHelper.hasLollipop()) {
            return true;
        }
        final AppOpsManager appOpsManager = getAppOpsManager(context);
        final int checkOpNoThrow = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        // Only MODE_ALLOWED counts, so a default or ignored mode reports false.
        return checkOpNoThrow == AppOpsManager.MODE_ALLOWED;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static AppOpsManager getAppOpsManager(final @Nullable Context context) {
        if (context == null) {
            return null;
        }
        return ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE));
    }


    @NonNull
    public static int getFlagForSystemAlertWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
    }


    public static void startService(final @NonNull Context context, final Intent intent) {
        // A service started with startForegroundService must call startForeground soon after
        // starting, or the platform stops it.
        if (AppInfoHelper.hasOreo()) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

}
