package com.galrivia.emojidom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.models.SpanImage;
import com.galrivia.emojidom.preferences.Preference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMainFlowTest {

    /** Where the message's images are: in the text and in what the app keeps of it. */
    private static String images(EditText edit) {
        List<Integer> inText = new ArrayList<>();
        for (ImageSpan span : edit.getText().getSpans(0, edit.length(), ImageSpan.class)) {
            inText.add(edit.getText().getSpanStart(span));
        }
        List<Integer> kept = new ArrayList<>();
        for (SpanImage image : Preference.getTypedImages()) {
            kept.add(image.getStartPosition());
        }
        inText.sort(null);
        kept.sort(null);
        return inText + " " + kept;
    }

    @Test
    public void tappedEmojisGoToTheCursorAndTheMessageOutlivesTheActivityUntilBackspaceAndClear() throws Exception {
        ActivityController<MainActivityMainFlow> controller = TestData.startMainScreen();
        MainActivityMainFlow main = controller.get();
        View emojis = TestData.expandCategory(main, 0);
        EditText edit = main.findViewById(R.id.editMessage);
        edit.setText("ab");
        edit.setSelection(1);
        emojis.findViewById(R.id.smileysLayout1).performClick();
        emojis.findViewById(R.id.smileysLayout2).performClick();
        assertEquals("a&&b", edit.getText().toString());
        assertEquals("[1, 2] [1, 2]", images(edit));

        main = controller.recreate().get();
        EditText restored = main.findViewById(R.id.editMessage);
        TestData.await(restored::isEnabled);
        assertEquals("a&&b", restored.getText().toString());
        assertEquals("[1, 2] [1, 2]", images(restored));

        restored.setSelection(3);
        shadowOf(main).clickMenuItem(R.id.menu_backspace);
        assertEquals("a&b", restored.getText().toString());
        assertEquals("[1] [1]", images(restored));
        shadowOf(main).clickMenuItem(R.id.menu_clear);
        assertEquals("", restored.getText().toString());
        assertEquals("[] []", images(restored));
    }

    @Test
    public void shareSendsTheMessageAsAJpegScreenshotThroughTheChooserAndAnEmptyOneAsksForText() throws Exception {
        ActivityController<MainActivityMainFlow> controller = TestData.startMainScreen();
        MainActivityMainFlow main = controller.get();
        shadowOf(main).clickMenuItem(R.id.menu_share);
        assertEquals(main.getString(R.string.type_something),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        EditText edit = main.findViewById(R.id.editMessage);
        edit.setText("Hi ");
        TestData.expandCategory(main, 0).findViewById(R.id.smileysLayout1).performClick();
        shadowOf(main).clickMenuItem(R.id.menu_share);
        TestData.await(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri screenshot = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap bitmap = BitmapFactory.decodeStream(main.getContentResolver().openInputStream(screenshot));
        assertTrue(bitmap.getWidth() > 0);
        File[] shared = new File(main.getExternalFilesDir(null), "share_im").listFiles();
        assertEquals(1, shared.length);
        assertTrue(shared[0].getName().matches("Screenshot_[-0-9]+\\.jpg"));

        // back from the messenger, the share is counted
        controller.pause().stop().restart().start().resume();
        assertEquals(1, Preference.getShareCount());
    }
}
