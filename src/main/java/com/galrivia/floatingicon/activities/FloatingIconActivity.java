/*
 * Shows the floating icon's settings screen: a main switch and a list of installed apps, each with
 * its own switch. onCreate loads the apps through Utils; on the very first load it stores the apps
 * shown as off in FloatingIconPreferences' set of packages for which the icon is not needed. The
 * main switch saves its state, asks for missing permissions when turned on and lets
 * FloatingIconService.manageIconServiceExistence decide about the service. Each app switch updates
 * that set and sends a local broadcast with the service's update action. Results of permission
 * screens come back through onActivityResult to the same PermissionsHelper.
 */
package com.galrivia.floatingicon.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.galrivia.floatingicon.R;
import com.galrivia.floatingicon.models.AppInfoForFloatingIcon;
import com.galrivia.floatingicon.preferences.FloatingIconPreferences;
import com.galrivia.floatingicon.services.FloatingIconService;
import com.galrivia.floatingicon.utils.LogUtils;
import com.galrivia.floatingicon.utils.PermissionsHelper;
import com.galrivia.floatingicon.utils.Utils;

import java.util.List;

/**
 * Settings of the floating icon: on or off, the messengers it is shown over, and the permissions it needs
 */
public class FloatingIconActivity extends Activity {
    private static final String TAG = "FloatingIconActivity";

    /**
     * Kept for the activity's lifetime so that onActivityResult reaches the helper that started
     * the permission request.
     */
    private PermissionsHelper mPermissionsHelper;
    /**
     * Besides showing the apps, it is the view handed to the permissions helper in each of its
     * calls.
     */
    private ListView mAppsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.floating_icon_activity);
        mPermissionsHelper = new PermissionsHelper(this, null);
        mAppsListView = (ListView) findViewById(R.id.floatingIconAppsList);
        mAppsListView.setAdapter(new AppsAdapter(loadAppsList()));

        Switch iconSwitch = (Switch) findViewById(R.id.floatingIconSwitch);
        // Set before the listener is attached, so restoring the saved state neither saves it again
        // nor asks for permissions.
        iconSwitch.setChecked(FloatingIconPreferences.isTopIconEnabled(this));
        iconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtils.debug(FloatingIconActivity.this, TAG, "Floating icon switched " + (isChecked ? "on" : "off"));
                // Saved before manageIconServiceExistence runs, so the preferences already hold
                // the new state when the service's existence is decided.
                FloatingIconPreferences.saveTopIconEnabled(FloatingIconActivity.this, isChecked);
                if (isChecked) {
                    askUserAboutPermissionsIfNeeded();
                }
                FloatingIconService.manageIconServiceExistence(FloatingIconActivity.this);
            }
        });
        // Only on a fresh start: when the activity is recreated, for example after a rotation,
        // savedInstanceState is non-null and the prompt is not repeated.
        if (savedInstanceState == null && iconSwitch.isChecked()) {
            askUserAboutPermissionsIfNeeded();
        }
    }

    private List<AppInfoForFloatingIcon> loadAppsList() {
        List<AppInfoForFloatingIcon> apps = Utils.getAppsListForFloatingIcon(this, null);
        if (FloatingIconPreferences.isFirstLoadingAppsListForFloatingIcon(this)) {
            // on the first loading only the known messengers are on: keep that choice
            for (AppInfoForFloatingIcon app : apps) {
                if (!app.isTopIconEnabled()) {
                    FloatingIconPreferences.addPackageNameForWhichTopIconIsNotNeeded(this, app.getPackageName());
                }
            }
            // Cleared right after the copy, so later loads keep whatever the user chose and this
            // block runs once.
            FloatingIconPreferences.saveFirstLoadingAppsListForFloatingIcon(this, false);
            // Tells listeners that the set of excluded packages has just been filled.
            sendAppsUpdateBroadcast();
        }
        return apps;
    }

    private void askUserAboutPermissionsIfNeeded() {
        // Usage stats access is asked for only when the service needs it and it is not granted
        // yet; overlay permission only when drawing over other apps is not allowed yet.
        boolean needUsageStats = FloatingIconService.isUsageStatsNeeded(this) && !FloatingIconService.isFetchingUsageStatsEnabled(this);
        mPermissionsHelper.askUserAboutTopIconPermissions(needUsageStats, !Utils.canDrawOverlays(this), mAppsListView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The service is re-evaluated only when the helper recognises the result as one of its own
        // requests, since a newly granted permission may change whether it can run.
        if (mPermissionsHelper.handleOnActivityResult(requestCode, mAppsListView)) {
            FloatingIconService.manageIconServiceExistence(this);
        }
    }

    private void onAppSwitched(AppInfoForFloatingIcon app, boolean isChecked) {
        LogUtils.debug(this, TAG, "Floating icon for " + app.getPackageName() + " switched " + (isChecked ? "on" : "off"));
        // Keeps the list item in step with the switch, so a row that is scrolled away and rebound
        // by getView shows the new state.
        app.setTopIconEnabled(isChecked);
        if (isChecked) {
            FloatingIconPreferences.removePackageNameForWhichTopIconIsNotNeeded(this, app.getPackageName());
        } else {
            FloatingIconPreferences.addPackageNameForWhichTopIconIsNotNeeded(this, app.getPackageName());
        }
        sendAppsUpdateBroadcast();
    }

    private void sendAppsUpdateBroadcast() {
        // The boolean extra is always true; the action alone names the update.
        Intent intent = new Intent(FloatingIconService.UPDATE_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED_ACTION);
        intent.putExtra(FloatingIconService.UPDATE_APPS_FOR_WHICH_TOP_ICON_IS_NOT_NEEDED_KEY, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class AppsAdapter extends ArrayAdapter<AppInfoForFloatingIcon> {

        AppsAdapter(List<AppInfoForFloatingIcon> apps) {
            super(FloatingIconActivity.this, R.layout.floating_icon_app_item, apps);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one, which is why getView must reset all
            // of its state.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.floating_icon_app_item, parent, false);
            final AppInfoForFloatingIcon app = getItem(position);
            ((ImageView) view.findViewById(R.id.appIcon)).setImageDrawable(app.getAppIcon());
            Switch appSwitch = (Switch) view.findViewById(R.id.appSwitch);
            // A recycled switch still carries the previous app's listener; without removing it,
            // setChecked below would fire onAppSwitched for that other app and change its saved
            // setting.
            appSwitch.setOnCheckedChangeListener(null);
            appSwitch.setText(app.getAppName());
            appSwitch.setChecked(app.isTopIconEnabled());
            appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onAppSwitched(app, isChecked);
                }
            });
            return view;
        }
    }
}
