/*
 * Hosts the app's settings screen. The activity sets up an action bar with an up button and, on
 * first creation, adds a preference fragment built from the options XML. The fragment fills
 * summaries and current values from AppSettings. While resumed, it listens for shared-preference
 * changes and copies each changed value back into AppSettings, with extra side effects for the two
 * notification toggles. Clicks on the send-logs, about and plugin entries start an email intent,
 * another activity, or the plugin or its store page.
 */
package com.galrivia.emojidom.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.preferencefragment.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.preferences.AppSettings;
import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.utils.notifications.NewContentNotification;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class ActivitySettings extends AppCompatActivity {
	private final Logger mLogger = LogUtils.getLogger(ActivitySettings.class.getSimpleName());

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLogger.debug("Inside onCreate() method");
		initActionBar();
		// The fragment is added only on a fresh start. After recreation the fragment manager
		// restores the existing fragment, and adding another would stack a second copy over
		// android.R.id.content.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment())
					.commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener,
			Preference.OnPreferenceClickListener {
		public final Logger mLogger = LogUtils.getLogger(SettingsFragment.class.getSimpleName());

		@Override public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.options);

			// Summaries show the label of the selected entry. A list with no current selection
			// keeps the summary from the XML.
			updateListPreferenceSummary("pref_font");
			updateListPreferenceSummary("pref_text_size");

			ListPreference smileysSizeListPreference = (ListPreference) findPreference("pref_smileys_size");
			// Smiley size is read from the AppSettings enum, so the summary is the enum constant's
			// name and the selected index is its ordinal. This relies on the list entries being in
			// enum order; for example, ordinal 2 selects the third entry.
			smileysSizeListPreference.setSummary(AppSettings.getSmileySizeEnum().name());
			smileysSizeListPreference.setValueIndex(AppSettings.getSmileySizeEnum().ordinal());

			prepareCoinsReminderPref();

			Preference pref = findPreference("pref_user_account");
			pref.setSummary(com.galrivia.emojidom.preferences.Preference.getUserAccount());

			pref = findPreference("pref_send_logs");
			pref.setOnPreferenceClickListener(this);

			pref = findPreference("pref_about");
			pref.setOnPreferenceClickListener(this);

			// Unlike the entries above, this one is looked up null-safely, so the screen still
			// works when the options resource leaves it out.
			pref = findPreference("pref_adult_plugin");
			if (pref != null) {
				pref.setOnPreferenceClickListener(this);
			}
		}

		private void addDebugSetting() {
		}

		@NonNull private Preference createDebugSetting() {
			Preference debugSetting = new Preference(getActivity());
			debugSetting.setKey("pref_debug");
			debugSetting.setTitle("Debug settings");
			return debugSetting;
		}

		private void prepareCoinsReminderPref() {
			Preference pref = findPreference("pref_notifications_enabled");
			// From ICE_CREAM_SANDWICH on, the toggle is treated as a TwoStatePreference, otherwise
			// as a CheckBoxPreference. isChecked makes the same split when reading it back.
			if (AppInfo.hasIceCreamSandwich()) {
				TwoStatePreference twoStatePref = (TwoStatePreference) pref;
				twoStatePref.setChecked(AppSettings.isCoinsNotificationEnabled());
			} else {
				CheckBoxPreference checkBoxPref = (CheckBoxPreference) pref;
				checkBoxPref.setChecked(AppSettings.isCoinsNotificationEnabled());
			}
		}

		/**
		 * The change listener is registered only while resumed and removed in onPause. Both calls
		 * must target the same SharedPreferences so the registration is actually undone.
		 */
		@Override public void onResume() {
			super.onResume();
			SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
			if (sharedPreferences != null) {
				sharedPreferences.registerOnSharedPreferenceChangeListener(this);
			}
		}

		@Override public void onPause() {
			super.onPause();
			SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
			if (sharedPreferences != null) {
				sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
			}
		}

		/**
		 * Returns true for the three handled keys. Any other key returns false so the click falls
		 * through to default handling.
		 */
		@Override public boolean onPreferenceClick(Preference preference) {
			String prefKey = preference.getKey();
			if ("pref_send_logs".equals(prefKey)) {
				sendLogs();
			} else if ("pref_about".equals(prefKey)) {
				Intent intent = new Intent(getActivity(), ActivityAbout.class);
				startActivity(intent);
			} else if ("pref_adult_plugin".equals(prefKey)) {
				goToAdultPlugin();
			} else {
				return false;
			}
			return true;
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
			// Each branch first refreshes the summary, then stores the list's raw value in
			// AppSettings, keeping the visible label and the stored setting in step.
			if (key.equals("pref_font")) {
				ListPreference fontType = updateListPreferenceSummary(key);
				AppSettings.setFontType(fontType.getValue());
			}
			if (key.equals("pref_text_size")) {
				ListPreference textSize = updateListPreferenceSummary(key);
				AppSettings.setTextSize(textSize.getValue());
			}
			if (key.equals("pref_smileys_size")) {
				ListPreference smileysSize = updateListPreferenceSummary(key);
				AppSettings.setSmileySize(smileysSize.getValue());
			}
			if (key.equals("pref_notifications_enabled")) {
				// The new state is read from the preference widget, not from the sharedPreferences
				// argument. Utils then applies the change to the coins notification.
				boolean enabled = isChecked(findPreference("pref_notifications_enabled"));
				AppSettings.setCoinsNotificationEnabled(enabled);
				Utils.handleCoinsNotificationChanges(enabled);
			}
			if (key.equals("pref_new_media_notification_available")) {
				boolean notificationAvailable = isChecked(
						findPreference("pref_new_media_notification_available"));
				AppSettings.setNewMediaNotificationAvailable(notificationAvailable);
				// Turning this off also cancels a new-content notification already showing.
				// Turning it on shows nothing by itself.
				if (!notificationAvailable) {
					NewContentNotification.cancelNotification(getActivity());
				}
			}
		}

		private void goToAdultPlugin() {
			FragmentActivity activity = getActivity();
			// Launches the plugin when it is installed. Otherwise it opens the plugin's Google
			// Play listing.
			if (Utils.isAdultPluginInstalled(activity)) {
				Utils.launchAdultPlugin(activity);
			} else {
				Utils.showOchatAdultPluginInGooglePlay(activity);
			}
		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		private boolean isChecked(Preference preference) {
			if (AppInfo.hasIceCreamSandwich()) {
				return ((TwoStatePreference) preference).isChecked();
			}
			return ((CheckBoxPreference) preference).isChecked();
		}

		private ListPreference updateListPreferenceSummary(String key) {
			ListPreference listPreference = (ListPreference) findPreference(key);
			CharSequence entryText = listPreference.getEntry();
			// A null or blank entry leaves the summary unchanged; this happens when nothing is
			// selected or the value matches no entry. The preference is returned so callers can
			// read getValue.
			if (entryText != null && StringUtils.isNotEmpty(entryText.toString().trim())) {
				listPreference.setSummary(entryText);
			}
			return listPreference;
		}

		private void sendLogs() {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@vendor.example"});
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_logs_subject));
			// The message/rfc822 type limits the chooser to apps that handle email.
			intent.setType("message/rfc822");

			File logFile = FileHelper.getLogFileToSend(getActivity());
			// The log file goes through Utils.getUri, and the resulting URI is attached as
			// EXTRA_STREAM so the receiving app can read the attachment.
			Uri logsUri = Utils.getUri(getActivity(), logFile);
			intent.putExtra(Intent.EXTRA_STREAM, logsUri);

			PackageManager packageManager = getActivity().getPackageManager();
			// Without a package manager the method returns silently, with no toast.
			if (packageManager == null) {
				return;
			}
			// Checking resolveActivity first avoids ActivityNotFoundException when no app handles
			// the send. In that case the user sees an error toast instead.
			if (intent.resolveActivity(packageManager) != null) {
				startActivity(intent);
			} else {
				Utils.showToast(R.string.unsupported_action_error);
			}
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home/up button is handled here. It closes the activity with finish rather than
		// navigating to a parent screen.
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}

		finish();

		// Indicate that the item selection has been handled
		return true;
	}

	private void initActionBar() {
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		// If the theme provides no support action bar, all action bar setup is skipped.
		if (actionBar == null) {
			return;
		}
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.settings);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowCustomEnabled(false);
	}
}
