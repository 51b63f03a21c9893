/*
 * Dispatches the main screen's options-menu selections by item id. Each known item logs, acts and
 * returns true, while unknown ids return false so the caller can pass them on. Clear and Backspace
 * change the EditText and the saved image list only when readOnly is false. Share either warns
 * when the text is empty or renders the typed content with ScreenshotMaker and hands it to a new
 * ShareMessageTask registered on the activity. FAQ and the request screen open only when
 * NetworkState reports a connection; otherwise a toast is shown.
 */
package com.galrivia.emojidom.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.EditText;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.activities.ActivityRequestEmoji;
import com.galrivia.emojidom.activities.ActivitySettings;
import com.galrivia.emojidom.activities.ActivityTutorial;
import com.galrivia.emojidom.activities.ActivityWeb;
import com.galrivia.emojidom.activities.MainActivityBase;
import com.galrivia.emojidom.activities.MainActivityMainFlow;
import com.galrivia.emojidom.models.SpanImage;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.tasks.ShareMessageTask;
import com.galrivia.emojidom.utils.imageprocessing.ScreenshotMaker;
import com.galrivia.emojidom.utils.network.NetworkState;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class OptionsItemSelectedHandler {
    
    private static Logger sLogger = LogUtils.getLogger(OptionsItemSelectedHandler.class.getSimpleName());

    // readOnly blocks the items that edit the typed content
    public static boolean handle(int id, MainActivityMainFlow mainActivityMainFlow, EditText etEmoji,
                                 boolean readOnly, List<SpanImage> linesOfText, ShareMessageTask shareMessageTask) {
        // Items still return true when readOnly suppresses their action, so the press counts as
        // handled and is not passed on.
        switch (id) {
            case R.id.menu_tutorial:
                sLogger.debug("Menu item \"Tutorial\" was pressed");
                mainActivityMainFlow.startActivity(new Intent(mainActivityMainFlow, ActivityTutorial.class));
                return true;
            case R.id.menu_clear:
                sLogger.debug("Menu item \"Clear\" was pressed");
                if (!readOnly) {
                    clearTypedContent(etEmoji, linesOfText);
                }
                return true;
            case R.id.menu_backspace:
                sLogger.debug("Menu item \"Backspace\" was pressed");
                if (!readOnly) {
                    // Sends a synthetic KEYCODE_DEL down event straight to the EditText, so
                    // deletion follows the field's own handling of cursor, selection and spans
                    // instead of trimming the text here.
                    KeyEvent key = new KeyEvent(KeyEvent.KEYCODE_DEL, KeyEvent.ACTION_DOWN);
                    etEmoji.onKeyDown(KeyEvent.KEYCODE_DEL, key);
                }
                return true;
            case R.id.menu_share:
                sLogger.debug("Menu item \"Share\" was pressed");
                // Only the EditText's text decides emptiness; linesOfText is not consulted.
                if (StringUtils.isEmpty(etEmoji.getText().toString())) {
                    sLogger.debug("No typed content to share");
                    showWarningDialog(mainActivityMainFlow);
                } else {
                    shareTypedContent(mainActivityMainFlow, shareMessageTask, etEmoji, linesOfText);
                }
                return true;
            case R.id.menu_rate:
                sLogger.debug("Menu item \"Rate\" was pressed");
                mainActivityMainFlow.displayRatingPopupGooglePlayAndPlus();
                return true;
            case R.id.menu_faq:
                sLogger.debug("Menu item \"FAQ\" was pressed");
                showFaqPage(mainActivityMainFlow);
                return true;
            case R.id.menu_settings:
                sLogger.debug("Menu item \"Settings\" was pressed");
                Intent intent = new Intent(mainActivityMainFlow, ActivitySettings.class);
                // Started for a result under REQUEST_SETTINGS, so the activity can react when the
                // settings screen returns.
                mainActivityMainFlow.startActivityForResult(intent, MainActivityBase.REQUEST_SETTINGS);
                return true;
        }
        return false;
    }

    /**
     * True only when the package manager resolves at least one activity for the intent. A null
     * manager or a null result counts as no handler.
     */
    private static boolean intentCanBeHandled(Activity activity, Intent intent) {
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager == null) {
            return false;
        }
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return activities != null && !activities.isEmpty();
    }

    private static void startRequestEmojiActivity(MainActivityMainFlow mainActivity) {
        if (NetworkState.isConnected()) {
            Intent intent = new Intent(mainActivity, ActivityRequestEmoji.class);
            mainActivity.startActivity(intent);
        } else {
            Utils.showToast(R.string.no_inet);
        }
    }

    private static void showFaqPage(MainActivityMainFlow mainActivity) {
        if (NetworkState.isConnected()) {
            Intent intent = new Intent(mainActivity, ActivityWeb.class);
            intent.putExtra("urlToOpenKey", "https://helpdesk.example/support/solutions/folders/103897");
            mainActivity.startActivity(intent);
        } else {
            Utils.showToast(R.string.no_inet);
        }
    }

    private static void shareTypedContent(MainActivityMainFlow mainActivityMainFlow,
                                          ShareMessageTask shareMessageTask,
                                          EditText etEmoji,
                                          List<SpanImage> linesOfText) {
        startSharingTask(mainActivityMainFlow, shareMessageTask, etEmoji, linesOfText);
    }

    /**
     * The screenshot is prepared before any task is touched. The third initLines argument is true
     * exactly when Utils.isNoAdsPurchased() is false. A running earlier task is cancelled, then a
     * new one is created, registered through setShareTask and executed with the ScreenshotMaker.
     * Reassigning the parameter changes only the local variable; the activity learns of the new
     * task through setShareTask.
     */
    private static void startSharingTask(
            MainActivityMainFlow mainActivityMainFlow,
            ShareMessageTask shareMessageTask,
            EditText etEmoji,
            List<SpanImage> linesOfText) {
        ScreenshotMaker screenshotMaker = new ScreenshotMaker();
        screenshotMaker.initLines(etEmoji, linesOfText, !Utils.isNoAdsPurchased());
        screenshotMaker.initDimensions();
        // Only a task in RUNNING state is cancelled; one that is pending or finished is just
        // replaced.
        if (shareMessageTask != null && shareMessageTask.getStatus() == AsyncTask.Status.RUNNING) {
            sLogger.debug("Share task is running. Cancel it.");
            shareMessageTask.cancel(true);
        }
        shareMessageTask = new ShareMessageTask(mainActivityMainFlow);
        mainActivityMainFlow.setShareTask(shareMessageTask);
        shareMessageTask.execute(screenshotMaker);
    }

    private static void showWarningDialog(MainActivityMainFlow mainActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        // The dialog cannot be dismissed by back or an outside touch. Its single positive button
        // has a null listener, so pressing it only closes the dialog.
        builder.setMessage(mainActivity.getString(R.string.type_something))
                .setCancelable(false)
                .setIcon(0)
                .setPositiveButton(mainActivity.getString(R.string.request_new_dialog_ok), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Clears the field, then empties the image list and saves it, so the persisted typed content
     * matches the cleared field.
     */
    private static void clearTypedContent(EditText etEmoji, List<SpanImage> linesOfText) {
        etEmoji.setText("");
        linesOfText.clear();
        Preference.saveTypedImages(linesOfText);
    }
}
