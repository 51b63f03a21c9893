/*
 * Plain value object for one app: the icon, display name and package name are fixed at
 * construction, and only the top-icon flag can change later, through setTopIconEnabled.
 */
package com.galrivia.floatingicon.models;

import android.graphics.drawable.Drawable;

public class AppInfoForFloatingIcon {

    private Drawable mAppIcon;
    private String mAppName;
    private String mPackageName;
    private boolean mIsTopIconEnabled;

    /**
     * The two String arguments sit second and fourth with the boolean between them, so swapping
     * the name and the package still compiles.
     */
    public AppInfoForFloatingIcon(Drawable appIcon, String appName, boolean isTopIconEnabled, String packageName) {
        mAppIcon = appIcon;
        mAppName = appName;
        mIsTopIconEnabled = isTopIconEnabled;
        mPackageName = packageName;
    }

    public Drawable getAppIcon() {
        return mAppIcon;
    }

    public String getAppName() {
        return mAppName;
    }

    public boolean isTopIconEnabled() {
        return mIsTopIconEnabled;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setTopIconEnabled(boolean isTopIconEnabled) {
        mIsTopIconEnabled = isTopIconEnabled;
    }

}
