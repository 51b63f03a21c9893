/*
 * Robolectric tests of the main message screen. They tap emojis into the message and compare each
 * image span with the typed images the app stores, through recreation, backspace, clear and a
 * backward copy and paste. Sharing must refuse an empty message; otherwise it sends a JPEG
 * screenshot through a chooser and counts the share on return. Other tests check the order of the
 * first-start dialogs and which launches bring the rating invitations. Small helpers turn the
 * screen's state into strings or fragments that the tests compare.
 */
package com.galrivia.emojidom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.fragments.dialogs.RateOnGooglePlayAndPlusDialogFragment;
import com.galrivia.emojidom.fragments.dialogs.RateOnGooglePlayDialogFragment;
import com.galrivia.emojidom.fragments.dialogs.RateOnGooglePlusDialogFragment;
import com.galrivia.emojidom.models.SpanImage;
import com.galrivia.emojidom.preferences.Preference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMainFlowTest {

    /** Where the message's images are: in the text and in what the app keeps of it. */
    private static String images(EditText edit) {
        // Start offsets of every ImageSpan across the whole text.
        List<Integer> inText = new ArrayList<>();
        for (ImageSpan span : edit.getText().getSpans(0, edit.length(), ImageSpan.class)) {
            inText.add(edit.getText().getSpanStart(span));
        }
        List<Integer> kept = new ArrayList<>();
        // The positions the app keeps, read from the typed images saved in Preference.
        for (SpanImage image : Preference.getTypedImages()) {
            kept.add(image.getStartPosition());
        }
        // Sorting makes the result independent of the order in which spans and stored images come
        // back.
        inText.sort(null);
        kept.sort(null);
        // The text list, a space, then the kept list: for spans at 1 and 2 that agree with storage
        // this gives "[1, 2] [1, 2]".
        return inText + " " + kept;
    }

    @Test
    public void tappedEmojisGoToTheCursorAndTheMessageOutlivesTheActivityUntilBackspaceAndClear() throws Exception {
        ActivityController<MainActivityMainFlow> controller = TestData.startMainScreen();
        MainActivityMainFlow main = controller.get();
        View emojis = TestData.expandCategory(main, 0);
        EditText edit = main.findViewById(R.id.editMessage);
        edit.setText("ab");
        // The cursor sits between a and b, so both taps insert there.
        edit.setSelection(1);
        emojis.findViewById(R.id.smileysLayout1).performClick();
        emojis.findViewById(R.id.smileysLayout2).performClick();
        // Each tap adds one & carrying an image span, and the cursor moves past it: the first
        // lands at 1 and the second at 2, giving "a&&b".
        assertEquals("a&&b", edit.getText().toString());
        assertEquals("[1, 2] [1, 2]", images(edit));

        // recreate destroys and rebuilds the activity, so the message must come back from what the
        // app kept.
        main = controller.recreate().get();
        EditText restored = main.findViewById(R.id.editMessage);
        // Waits until the restored field is enabled before reading it.
        TestData.await(restored::isEnabled);
        assertEquals("a&&b", restored.getText().toString());
        assertEquals("[1, 2] [1, 2]", images(restored));

        // The cursor after the second emoji at offset 3, so backspace removes the & at 2: "a&&b"
        // becomes "a&b" and only position 1 is left in both lists.
        restored.setSelection(3);
        shadowOf(main).clickMenuItem(R.id.menu_backspace);
        assertEquals("a&b", restored.getText().toString());
        assertEquals("[1] [1]", images(restored));
        shadowOf(main).clickMenuItem(R.id.menu_clear);
        assertEquals("", restored.getText().toString());
        assertEquals("[] []", images(restored));
    }

    @Test
    public void textSelectedBackwardsIsCopiedWithItsEmojisAndPastedWithThem() throws Exception {
        MainActivityMainFlow main = TestData.startMainScreen().get();
        EditText edit = main.findViewById(R.id.editMessage);
        edit.setText("ab");
        edit.setSelection(1);
        TestData.expandCategory(main, 0).findViewById(R.id.smileysLayout1).performClick();
        edit.setSelection(3, 0); // the finger dragged from the end to the start
        // Copy is driven through the field's custom action-mode callback with a fake copy menu
        // item; no ActionMode is passed.
        edit.getCustomSelectionActionModeCallback().onActionItemClicked(null, new RoboMenuItem(android.R.id.copy));
        // Appending the copied text: "a&b" plus "a&b" gives "a&ba&b", and the pasted emoji lands
        // at 3 + 1 = 4, so the spans are at 1 and 4.
        edit.getText().append(Preference.getCopiedText());
        assertEquals("a&ba&b", edit.getText().toString());
        assertEquals("[1, 4] [1, 4]", images(edit));
    }

    @Test
    public void theRecreatedScreenShowsTheFreeTabsCategoriesWithoutAPauseAndResume() throws Exception {
        MainActivityMainFlow main = TestData.startMainScreen().recreate().get();
        // The free tab's grid must get children on the recreated screen alone, with no pause and
        // resume run after recreate.
        TestData.await(() -> TestData.freeTab(main).emojiGrid.getChildCount() > 0);
    }

    @Test
    public void shareSendsTheMessageAsAJpegScreenshotThroughTheChooserAndAnEmptyOneAsksForText() throws Exception {
        ActivityController<MainActivityMainFlow> controller = TestData.startMainScreen();
        MainActivityMainFlow main = controller.get();
        // With an empty message, share shows an alert asking for text and starts nothing.
        shadowOf(main).clickMenuItem(R.id.menu_share);
        assertEquals(main.getString(R.string.type_something),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        EditText edit = main.findViewById(R.id.editMessage);
        edit.setText("Hi ");
        TestData.expandCategory(main, 0).findViewById(R.id.smileysLayout1).performClick();
        shadowOf(main).clickMenuItem(R.id.menu_share);
        // Waits until the share has queued an activity, without removing it from the queue.
        TestData.await(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri screenshot = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot uri must open through the content resolver and decode to an image wider
        // than zero.
        assertTrue(BitmapFactory.decodeStream(main.getContentResolver().openInputStream(screenshot)).getWidth() > 0);
        // Exactly one file must sit in share_im under the external files dir, named Screenshot_
        // followed by digits or dashes and .jpg.
        File[] shared = new File(main.getExternalFilesDir(null), "share_im").listFiles();
        assertEquals(1, shared.length);
        assertTrue(shared[0].getName().matches("Screenshot_[-0-9]+\\.jpg"));

        // back from the messenger, the share is counted
        controller.pause().stop().restart().start().resume();
        // The pause-to-resume cycle, standing for the return from the messenger, must bring the
        // share count to one.
        assertEquals(1, Preference.getShareCount());
    }

    @Test
    public void firstStartShowsWhatsNewThenWelcomeOnceWarningOfPurchasesNotRestoredThenTheAdultPluginOnce() {
        TestData.importBundledPacksData();
        Preference.saveUserMigrated(true); // a user of the first version
        Robolectric.buildActivity(MainActivityMainFlow.class).setup();
        // The migration what's-new dialog is the first one shown.
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.what_is_new_dialog_message_migration), shadowOf(whatsNew).getMessage());
        // Dismissing it with the negative button and idling lets the welcome dialog follow.
        whatsNew.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.welcome_update_dialog_message), shadowOf(welcome).getMessage());
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the welcome must end with a toast saying purchases could not be restored.
        assertEquals(app().getString(R.string.error_cant_restoring_purchase), ShadowToast.getTextOfLatestToast());

        // the next start: the adult plugin's invitation, once
        ShadowAlertDialog.reset();
        // With this flag saved, the next start must show the adult plugin invitation; its positive
        // button must start the store details intent.
        Preference.saveDialogAboutAdultPluginNeeded(true);
        MainActivityMainFlow main = Robolectric.buildActivity(MainActivityMainFlow.class).setup().get();
        AlertDialog adult = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.what_is_new_dialog_message_adult_plugin), shadowOf(adult).getMessage());
        adult.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.galrivia.ochatadult", shadowOf(main).getNextStartedActivity().getDataString());

        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivityMainFlow.class).setup();
        // A third start, with the dialog record reset, shows no alert dialog, so the invitation
        // came only once.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Starts the main screen as the start does at the given launch. */
    private static MainActivityMainFlow startAtLaunch(int launch) {
        // Increases the main-flow launch count until the total reaches the target; a total already
        // at or past it is left alone, so calls must ask for rising launches.
        while (Preference.getLaunchCountTotal() < launch) {
            Preference.increaseLaunchCountMainFlow();
        }
        MainActivityMainFlow main = Robolectric.buildActivity(MainActivityMainFlow.class).setup().get();
        // Idling lets any dialog fragment the start scheduled be added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static DialogFragment ratingDialog(MainActivityBase main) {
        // The rating dialog is found under MainActivityBase's dialog tag; findFragmentByTag gives
        // null when no fragment has that tag.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivityBase.TAG_DIALOG);
    }

    @Test
    public void ratingInvitationsComeOnTheirLaunchesAndFromTheMenuUntilSwitchedOff() {
        TestData.importBundledPacksData();
        // At launch 7 the store rating dialog must be added and showing.
        MainActivityMainFlow main = startAtLaunch(7);
        DialogFragment play = ratingDialog(main);
        assertTrue(play instanceof RateOnGooglePlayDialogFragment);
        assertTrue(play.getDialog().isShowing());
        play.getDialog().findViewById(R.id.rateOnGooglePlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping rate must start the EMOJIDOM_URL address and remove the dialog.
        assertEquals(Constants.EMOJIDOM_URL, shadowOf(main).getNextStartedActivity().getDataString());
        assertNull(ratingDialog(main));

        // Launch 10 brings the other rating dialog; tapping its don't-show button, and the one of
        // the dialog at launch 17, must switch the invitations off, so none appear at 20 or 27.
        DialogFragment plus = ratingDialog(startAtLaunch(10));
        assertTrue(plus instanceof RateOnGooglePlusDialogFragment);
        plus.getDialog().findViewById(R.id.rateDontShow).performClick();
        ratingDialog(startAtLaunch(17)).getDialog().findViewById(R.id.rateDontShow).performClick();
        assertNull(ratingDialog(startAtLaunch(20)));
        main = startAtLaunch(27);
        assertNull(ratingDialog(main));

        // The rate menu entry must still open the combined rating dialog after the invitations are
        // switched off.
        shadowOf(main).clickMenuItem(R.id.menu_rate);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ratingDialog(main) instanceof RateOnGooglePlayAndPlusDialogFragment);
        assertTrue(ratingDialog(main).getDialog().isShowing());
    }

    private static Context app() {
        // The Robolectric application, used to read the expected dialog strings.
        return RuntimeEnvironment.getApplication();
    }
}
