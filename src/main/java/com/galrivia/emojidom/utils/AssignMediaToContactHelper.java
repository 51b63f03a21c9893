/*
 * Lets an Activity set a stored media file as a contact's photo. A request first checks both the
 * read and write contacts permissions. If either is missing, the path is held in mFilePathToAssign
 * and permissions are requested; handleRequestPermissionsResult then resumes with that path once
 * they are granted, or shows a snackbar whose action asks again. With permission and an existing
 * file, a ContactsPhotoUpdateHelper is built for the path and the system contact picker is
 * started. The host must pass the picked contact's Uri to updateContactPhoto, which uses and then
 * clears that helper.
 */
package com.galrivia.emojidom.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.galrivia.emojidom.R;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class AssignMediaToContactHelper {
    protected final Logger mLogger = LogUtils.getLogger(AssignMediaToContactHelper.class);
    private String mFilePathToAssign = "";
    /**
     * The host Activity must match this code in onActivityResult before passing the picked contact
     * Uri to updateContactPhoto.
     */
    public static final int PICK_CONTACT_REQUEST = 1002;
    private ContactsPhotoUpdateHelper mContactsUpdater;
    /**
     * Only this code is handled in handleRequestPermissionsResult; results for any other code are
     * ignored.
     */
    public static final int PERMISSIONS_REQUEST_CONTACTS = 51;
    private Snackbar mContactsPermissionDeniedSnackbar;
    private Activity mActivity;

    public AssignMediaToContactHelper(Activity activity) {
        mActivity = activity;
    }

    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CONTACTS) {
            if (PermissionsHelper.isGranted(grantResults)) {
                mLogger.debug("handleRequestPermissionsResult: contacts permission was granted");
                // Resumes with the path stored when permission was requested; if that path is
                // empty, assignMediaToContact returns without doing anything.
                assignMediaToContact(mFilePathToAssign);
            } else {
                // Dismissing first stops an earlier denied snackbar from staying queued behind the
                // new one.
                dismissContactsPermissionDeniedSnackbar();
                showContactsPermissionDeniedSnackbar(permissions, requestCode);
            }
        }
    }

    public void handleOnAssignRequest(String filePath) {
        if (isContactPermissionsGranted()) {
            // Clears a path left from an earlier pending request; assignMediaToContact stores the
            // new path itself.
            mFilePathToAssign = "";
            assignMediaToContact(filePath);
        } else {
            mLogger.debug("handleOnAssignRequest: no CONTACTS permission, let's ask the user");
            mFilePathToAssign = filePath;
            dismissContactsPermissionDeniedSnackbar();
            // Both permissions are requested together because isContactPermissionsGranted requires
            // both.
            String[] permissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
            ActivityCompat.requestPermissions(mActivity, permissions, PERMISSIONS_REQUEST_CONTACTS);
        }
    }

    private void dismissContactsPermissionDeniedSnackbar() {
        if (mContactsPermissionDeniedSnackbar != null && mContactsPermissionDeniedSnackbar.isShownOrQueued()) {
            mContactsPermissionDeniedSnackbar.dismiss();
        }
    }

    private void showContactsPermissionDeniedSnackbar(final String[] permissions, final int requestCode) {
        mContactsPermissionDeniedSnackbar = SnackbarHelper.makeSnackbar(
                mActivity.findViewById(android.R.id.content), R.string.contacts_permission_denied, SnackbarHelper.MED_SNACK);
        mContactsPermissionDeniedSnackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks again with the same permissions and request code, so the answer comes back
                // through handleRequestPermissionsResult.
                PermissionsHelper.askPermissionsOnceMore(mActivity, permissions, requestCode);
            }
        });
        mContactsPermissionDeniedSnackbar.show();
    }

    private boolean isContactPermissionsGranted() {
        return PermissionsHelper.hasReadContactsPermission(mActivity)
                && PermissionsHelper.hasWriteContactsPermission(mActivity);
    }

    private void assignMediaToContact(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return;
        }

        // Kept so that getFilePathToAssign can return the path while the picker is open.
        mFilePathToAssign = filePath;
        File file = new File(mFilePathToAssign);
        if (file.exists()) {
            mLogger.debug("Let's ask the user to pick a contact to assign an image to");
            // Created before the picker opens; updateContactPhoto consumes it when the picked Uri
            // arrives.
            mContactsUpdater = new ContactsPhotoUpdateHelper(filePath);
            Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
            pickContactIntent.setData(ContactsContract.Contacts.CONTENT_URI);
            mActivity.startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
        } else {
            mLogger.warn("There is no stored HD file to assign to a contact");
        }
    }

    public void updateContactPhoto(Uri contactUri) {
        // Null when no picker was started or its result was already handled, so a repeated result
        // does nothing.
        if (mContactsUpdater != null) {
            boolean result = mContactsUpdater.updateContactPhoto(contactUri);
            Utils.showToast(result ? R.string.done : R.string.unsupported_action_error);
            // Cleared so that each picker launch updates at most one contact.
            mContactsUpdater = null;
        }
    }

    public String getFilePathToAssign() {
        return mFilePathToAssign;
    }

    public void setFilePathToAssign(String filePathToAssign) {
        mFilePathToAssign = filePathToAssign;
        // Rebuilds the updater for a restored path without checking that the file exists; an empty
        // path leaves any current updater unchanged.
        if (StringUtils.isNotEmpty(mFilePathToAssign)) {
            mContactsUpdater = new ContactsPhotoUpdateHelper(mFilePathToAssign);
        }
    }
}
