/*
 * Robolectric tests of the settings screen. The first test sets the font, text size and emoji size
 * through the preference list and checks that each value reaches AppSettings. It then switches off
 * new-media notifications and checks that the posted notification is gone. Last, it taps the
 * send-logs entry twice. Each time a mail intent is started whose attachment uri uses the app's
 * provider authority. That uri names a copy of the log on external storage, or in the app's files
 * directory once storage is unmounted. The second test recreates the activity and checks that the
 * settings fragment is there only once.
 */
package com.galrivia.emojidom.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.TwoStatePreference;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.preferences.AppSettings;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.notifications.NotificationsHelper;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

    @Test
    public void settingsAreKeptForTheAppAndLogsAreMailed() throws Exception {
        MyApplication app = MyApplication.getInstance();
        // Saved before the activity starts, so the account preference's summary, checked further
        // down, can show it.
        Preference.saveUserAccount("settings@example.com");
        // Mounted storage selects the first of the two log-copy locations checked below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A notification is posted under the new-content id so that the later check of zero
        // notifications shows that switching the setting off removed it.
        notifications.notify(NotificationsHelper.NOTIFICATION_ID_NEW_CONTENT, new Notification.Builder(app, "notification_channel_id_new_content").build());
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // A mail activity that accepts SEND with the message/rfc822 type is registered, so the log
        // mail intent has an activity to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter sendFilter = new IntentFilter(Intent.ACTION_SEND);
        sendFilter.addCategory(Intent.CATEGORY_DEFAULT);
        sendFilter.addDataType("message/rfc822");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, sendFilter);

        ActivitySettings settings = Robolectric.setupActivity(ActivitySettings.class);
        // Idling the main looper runs pending fragment transactions, so the settings fragment
        // exists before it is taken as the first fragment.
        shadowOf(Looper.getMainLooper()).idle();
        ActivitySettings.SettingsFragment screen =
                (ActivitySettings.SettingsFragment) settings.getSupportFragmentManager().getFragments().get(0);

        ((ListPreference) screen.findPreference("pref_font")).setValue("appleberry_with_cyrillic");
        ((ListPreference) screen.findPreference("pref_text_size")).setValue("HUGE");
        ((ListPreference) screen.findPreference("pref_smileys_size")).setValue("BIG");
        assertEquals("appleberry_with_cyrillic", AppSettings.getFontType());
        // The summary shows the entry's label, not the stored value given to setValue.
        assertEquals("Appleberry", screen.findPreference("pref_font").getSummary());
        assertEquals(AppSettings.TextSize.HUGE, AppSettings.getTextSizeEnum());
        assertEquals(AppSettings.SmileySize.BIG, AppSettings.getSmileySizeEnum());

        ((TwoStatePreference) screen.findPreference("pref_new_media_notification_available")).setChecked(false);
        assertFalse(AppSettings.isNewMediaNotificationAvailable());
        assertEquals(0, shadowOf(notifications).size());

        assertEquals("settings@example.com", screen.findPreference("pref_user_account").getSummary());

        // performClick with the preference screen runs the preference's click handling as a tap
        // would; the mail is then read back as the next started activity.
        screen.findPreference("pref_send_logs").performClick(screen.getPreferenceScreen());
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"logs@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(app.getString(R.string.provider_authority), attachment.getAuthority());
        // The attachment's last path segment is the copy's file name, so joining it to the
        // external storage path finds the copy; its text must include the line the activity logged
        // in onCreate.
        File logCopy = new File(FileHelper.getExternalStoragePath(), attachment.getLastPathSegment());
        assertTrue(FileUtils.readFileToString(logCopy, "UTF-8").contains("ActivitySettings - Inside onCreate() method"));

        // without external storage the copy is made in the app's own files, which the provider hands out too
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.findPreference("pref_send_logs").performClick(screen.getPreferenceScreen());
        attachment = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The same file-name lookup now runs against the activity's files directory.
        logCopy = new File(settings.getFilesDir(), attachment.getLastPathSegment());
        assertTrue(FileUtils.readFileToString(logCopy, "UTF-8").contains("ActivitySettings - Inside onCreate() method"));
    }

    @Test
    public void theRecreatedSettingsScreenShowsItsSettingsOnce() {
        // setup then recreate: exactly one fragment afterwards shows that the restored fragment is
        // not joined by a newly added one.
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().recreate().get();
        assertEquals(1, settings.getSupportFragmentManager().getFragments().size());
    }
}
