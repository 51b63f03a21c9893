/*
 * Tests the flow in which another app asks for an emoji through a pick intent. When the intent
 * carries crop extras, the returned image must have the requested 200 by 120 size. When it carries
 * a contacts output uri, the emoji must be written to that raw contact's display photo. Each test
 * starts the test server and lets the Host helper pick the first emoji.
 */
package com.galrivia.emojidom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.galrivia.emojidom.Host;
import com.galrivia.emojidom.TestServer;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.utils.AssignMediaToContactHelperTest;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RealTabHost.class, Host.RealTabSpec.class})
public class ActivityStartupImFlowTest {

    @Test
    public void messengersPickIntentGetsBackTheChosenEmojiInTheSizeItAskedFor() throws Exception {
        TestServer.start();
        // outputX and outputY give the size the returned bitmap must match.
        Intent pick = Host.messengersPick(Constants.IM.WHATSAPP)
                .putExtra("crop", "true").putExtra("outputX", 200).putExtra("outputY", 120);

        ActivityStartupImFlow startup = Host.pickFirstEmoji(pick);

        assertEquals(Activity.RESULT_OK, shadowOf(startup).getResultCode());
        // The result is read through the content resolver from the uri in the result intent;
        // try-with-resources closes the stream.
        try (InputStream in = startup.getContentResolver().openInputStream(shadowOf(startup).getResultIntent().getData())) {
            Bitmap image = BitmapFactory.decodeStream(in);
            assertEquals(200, image.getWidth());
            assertEquals(120, image.getHeight());
        }
    }

    @Test
    public void contactsPickWithAnOutputUriGetsTheEmojiWrittenThere() throws Exception {
        TestServer.start();
        // A test contacts provider is registered under the contacts authority, so the write to the
        // raw contact's photo uri can be read back.
        Robolectric.setupContentProvider(AssignMediaToContactHelperTest.Contacts.class, ContactsContract.AUTHORITY);
        Uri output = Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, "70/display_photo");

        ActivityStartupImFlow startup = Host.pickFirstEmoji(
                Host.messengersPick(Constants.IM.CONTACTS_GINGERBREAD).setDataAndType(output, "image/*"));

        assertEquals(Activity.RESULT_OK, shadowOf(startup).getResultCode());
        // Raw contact 70 in the output uri is the one whose stored photo must decode as a bitmap.
        assertNotNull(BitmapFactory.decodeFile(AssignMediaToContactHelperTest.Contacts.photo(70).getPath()));
    }
}
