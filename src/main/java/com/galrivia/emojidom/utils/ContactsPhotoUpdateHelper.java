/*
 * Sets a contact's photo to an image taken either from a drawable resource or from a file path,
 * depending on which constructor built the helper. updateContactPhoto decodes the image and
 * encodes it as PNG bytes. It then looks up the contact's raw contacts and decides which of them
 * receive the bytes. setupOrUpdateRawContactBitmap writes them through the raw contact's
 * display-photo stream on API 14 and above, or as a photo row in the data table below that. The
 * context is the application instance taken at construction, so no activity is held.
 */
package com.galrivia.emojidom.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.galrivia.emojidom.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;

public class ContactsPhotoUpdateHelper {

    private static final String TAG = ContactsPhotoUpdateHelper.class.getSimpleName();
    private final Logger mLogger = LogUtils.getLogger(TAG);
    private Context mContext;
    /**
     * Decides the image source: null means decode mResourceId, any other value is decoded as a
     * file path.
     */
    private String mImagePath;
    private int mResourceId;

    public ContactsPhotoUpdateHelper(int resourceId){
        mContext = MyApplication.getInstance();
        mResourceId = resourceId;
        mImagePath = null;
    }

    /**
     * mResourceId keeps its default of 0 here; it is read only when mImagePath is null.
     */
    public ContactsPhotoUpdateHelper(String imagePath){
        mContext = MyApplication.getInstance();
        mImagePath = imagePath;
    }

    /**
     * Returns false for a null uri, for an image that fails to decode or for a null cursor. The
     * contact id is parsed from the uri's last path segment. When several raw contacts are
     * written, the returned value reflects only the last write.
     */
    public boolean updateContactPhoto (Uri contact) {
        long start = System.currentTimeMillis();
        mLogger.debug("updateContactPhoto() called");
        if(contact == null) {
            mLogger.debug("updateContactPhoto: the uri is null");
            return false;
        }
        Long contactId = ContentUris.parseId(contact);
        Bitmap contactImage;
        if(mImagePath == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Setting the source and target densities to the same display density keeps
            // decodeResource from rescaling the drawable.
            options.inTargetDensity = options.inDensity = MyApplication.getInstance().getRes().getDisplayMetrics().densityDpi;
            contactImage = BitmapFactory.decodeResource(mContext.getResources(), mResourceId, options);
        } else {
            contactImage = BitmapFactory.decodeFile(mImagePath);
        }
        // decodeResource and decodeFile return null when the source is missing or not a decodable
        // image, and then nothing is written.
        if(contactImage == null) {
            mLogger.debug("updateContactPhoto: decoded bitmap is null");
            return false;
        }
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // Both write paths store these PNG bytes. PNG is lossless, so the quality value of 100 has
        // no effect.
        contactImage.compress(Bitmap.CompressFormat.PNG, 100, photo);
        byte[] buffer = photo.toByteArray();
        // Each row is one raw contact belonging to the aggregated contact; only its _ID column is
        // fetched.
        Cursor rawContactCursor =
                mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                        new String[]{ContactsContract.RawContacts._ID},
                        ContactsContract.RawContacts.CONTACT_ID + "=?",
                        new String[]{String.valueOf(contactId)}, null);
        if (rawContactCursor != null) {
            boolean hasRaw = false;
            boolean result = true;
            while (rawContactCursor.moveToNext()) {

                String rawContactId = rawContactCursor.getString(0);
                // With exactly one raw contact there is nothing to choose, so it is written and
                // the loop ends. This branch leaves hasRaw false, so the block after the loop
                // writes the same raw contact a second time.
                if (rawContactCursor.getCount() == 1) {
                    // There is only one rawContact in the contact.
                    result = setupOrUpdateRawContactBitmap(mContext, Long.parseLong(rawContactId), buffer);
                    break;
                } else {
                    // With several raw contacts, only those already holding a super-primary photo
                    // row receive the image. The loop does not stop at the first match, so every
                    // such raw contact is written.
                    Cursor photoCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.RAW_CONTACT_ID + " = "
                                    + rawContactId + " AND mimetype=='vnd.android.cursor.item/photo'AND is_super_primary== 1", null, null);
                    // There are more than one rawContact in a contact.
                    if (photoCursor != null) {
                        boolean mPhoto = photoCursor.getCount() > 0;

                        if (mPhoto) {

                            if (photoCursor.moveToFirst()) {

                                result = setupOrUpdateRawContactBitmap(mContext, Long.parseLong(rawContactId), buffer);
                                hasRaw = true;
                            }
                        }
                        photoCursor.close();
                    } else {
                        mLogger.debug("updateContactPhoto: queried raw contact data is null");
                        return false;
                    }
                }
            }
            // When no raw contact had a super-primary photo row, the first raw contact receives
            // the image.
            if (hasRaw == false && rawContactCursor.moveToFirst()) {
                String rawContactId = rawContactCursor.getString(0);
                result = setupOrUpdateRawContactBitmap(mContext, Long.parseLong(rawContactId), buffer);
            }
            rawContactCursor.close();
            mLogger.debug("Assigning an image to the picked contact took {} ms", (System.currentTimeMillis() - start));
            return result;
        }
        mLogger.debug("updateContactPhoto: queried contact cursor is null");
        return false;
    }

    /**
     * Picks the write path by API level and turns an IOException into false; any other exception
     * passes to the caller.
     */
    private boolean setupOrUpdateRawContactBitmap(Context context, long raw_contact_id, byte[] buffer) {

        try {
            if (Build.VERSION.SDK_INT >= 14) {
                saveBitmapToRawContactIcs(context, raw_contact_id, buffer);
            } else {
                saveBitmapToRawContactPreIcs(raw_contact_id, buffer);
            }
            return true;
        } catch (IOException e) {
            mLogger.error("IOException while updating contact's image: ", e);
            return false;
        }
    }

    @TargetApi(14)
    private void saveBitmapToRawContactIcs(Context context, long raw_contact_id, byte[] buffer) throws IOException {

        // Appending the display-photo directory to the raw contact's uri gives a stream the
        // provider stores as that raw contact's full-size photo.
        Uri rawContactPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, raw_contact_id),
                ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);

        AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(rawContactPhotoUri, "rw");

        FileOutputStream fos = fd.createOutputStream();
        try {
            fos.write(buffer);
        } finally {
            // The stream is closed before the descriptor, and both are closed even when the write
            // throws.
            fos.close();
            fd.close();
        }
    }

    /**
     * Stores the bytes in the PHOTO column of a photo data row for the raw contact, updating the
     * existing row if one is found and inserting one otherwise.
     */
    private void saveBitmapToRawContactPreIcs(long raw_contact_id, byte[] buffer) {

        ContentResolver resolver = mContext.getContentResolver();

        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.RAW_CONTACT_ID + " = "
                        + raw_contact_id + " AND mimetype=='"
                        + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);

        int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
        // Stays -1 when the raw contact has no photo row, which sends control to the insert branch
        // below.
        int photoId = -1;

        if (cursor.moveToFirst()) {
            photoId = cursor.getInt(idIdx);
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_id);
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, buffer);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);


        if (photoId >= 0) {
            resolver.update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID + " = " + photoId, null);
        } else {
            // A newly inserted row is marked super primary, so the multi-raw-contact check in
            // updateContactPhoto will match this raw contact on a later call.
            values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }
}
