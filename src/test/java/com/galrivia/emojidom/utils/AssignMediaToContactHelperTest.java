package com.galrivia.emojidom.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.activities.MainActivityMainFlow;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AssignMediaToContactHelperTest {

    /** The device's contacts: contact 7 made of raw contact 70, whose display photo is kept in a file. */
    public static class Contacts extends ContentProvider {
        /**
         * Each raw contact ID gets its own photo file in the app's cache directory; the test reads
         * the file for ID 70 back after the assignment.
         */
        public static File photo(long rawContactId) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "display_photo_" + rawContactId);
        }

        @Override
        public boolean onCreate() {
            // Returning true needs no setup, since the provider keeps no state apart from the
            // photo files.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor rawContacts = new MatrixCursor(new String[] {ContactsContract.RawContacts._ID});
            if (uri.equals(ContactsContract.RawContacts.CONTENT_URI) && "7".equals(args[0])) {
                rawContacts.addRow(new Object[] {70});
            }
            return rawContacts;
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            // raw_contacts/<id>/display_photo
            File file = photo(Long.parseLong(uri.getPathSegments().get(1)));
            // The second path segment is parsed as the raw contact ID, so a URI ending
            // raw_contacts/70/display_photo opens the file for 70 in the caller's mode. The
            // descriptor starts at offset 0 and, with UNKNOWN_LENGTH, runs to the end of the file.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode)),
                    0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }

        /**
         * The remaining provider operations are not used in this test and do nothing, returning
         * null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void emojiAssignedToThePickedContactBecomesItsPhoto() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Both permissions are granted up front, so the assignment does not wait on a
        // runtime-permission request.
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        MainActivityMainFlow main = TestData.startMainScreen().get();

        // Expands the category at index 0 and long-presses its smileysLayout1 view to open the
        // options dialog.
        TestData.expandCategory(main, 0).findViewById(R.id.smileysLayout1).performLongClick();
        TestData.confirmDialog(2); // assign to a contact

        // The dialog choice must have launched a contact pick for a result; the test checks that
        // intent, then delivers the result itself with a contact URI ending in 7.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));

        // The done toast marks the end of the assignment.
        assertEquals(MyApplication.getInstance().getString(R.string.done), ShadowToast.getTextOfLatestToast());
        Bitmap emoji = BitmapFactory.decodeFile(main.getPackUserOwnsList().get(0).getMediaUserOwns().get(0).getFilePath());
        // sameAs compares the two bitmaps pixel for pixel, so a match shows the photo was written
        // for raw contact 70, the one the provider maps contact 7 to.
        assertTrue(emoji.sameAs(BitmapFactory.decodeFile(Contacts.photo(70).getPath())));
    }
}
