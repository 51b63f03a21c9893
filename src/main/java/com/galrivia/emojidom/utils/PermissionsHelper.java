/*
 * Checks Android runtime permissions and asks for them again. Each has...Permission method returns
 * true without checking when AppInfo.hasMarshmallow() is false; otherwise it asks ActivityCompat
 * whether the permission is granted. The askPermission(s)OnceMore methods handle a repeated
 * request. If the system would still show a rationale they request again; otherwise they open this
 * app's details page in system settings, where the user can grant the permission by hand.
 */
package com.galrivia.emojidom.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

public class PermissionsHelper {

    @TargetApi(23)
    public static boolean hasCameraPermission(Context context) {
        // The || short-circuits, so hasPermission is reached only when hasMarshmallow() returns
        // true.
        return !AppInfo.hasMarshmallow() || hasPermission(context, Manifest.permission.CAMERA);
    }

    @TargetApi(23)
    public static boolean hasReadExternalStoragePermission(Context context) {
        return !AppInfo.hasMarshmallow() || hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @TargetApi(23)
    public static boolean hasWriteExternalStoragePermission(Context context) {
        return !AppInfo.hasMarshmallow() || hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @TargetApi(23)
    public static boolean hasReadContactsPermission(Context context) {
        return !AppInfo.hasMarshmallow() || hasPermission(context, Manifest.permission.READ_CONTACTS);
    }

    @TargetApi(23)
    public static boolean hasWriteContactsPermission(Context context) {
        return !AppInfo.hasMarshmallow() || hasPermission(context, Manifest.permission.WRITE_CONTACTS);
    }

    @TargetApi(23)
    private static boolean hasPermission(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Only the first entry is checked, so for a multi-permission request this reports on the first
     * permission alone; an empty array counts as not granted.
     */
    public static boolean isGranted(@NonNull int[] grantResults) {
        // grantResults may be empty
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(23)
    public static void askPermissionOnceMore(Activity activity, String permission, int requestCode) {
        // shouldShowRequestPermissionRationale is false once the user has refused with "don't ask
        // again". A new request would then be answered at once with no dialog, so the settings
        // page is opened instead.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
            activity.requestPermissions(new String[]{permission}, requestCode);
        else
            startAppDetailsSettingsPage(activity);
    }

    @TargetApi(23)
    public static void askPermissionsOnceMore(Activity activity, String[] permissions, int requestCode) {
        // Starts true and drops to false at the first permission without a rationale, so the
        // request is repeated only when every permission would still show a dialog. An empty array
        // leaves it true.
        boolean askAgain = true;

        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                askAgain = false;
                break;
            }
        }

        if (askAgain)
            activity.requestPermissions(permissions, requestCode);
        else
            startAppDetailsSettingsPage(activity);
    }

    @TargetApi(23)
    public static void askPermissionOnceMore(Fragment fragment, String permission, int requestCode) {
        // The rationale check needs the host activity, but the request goes through the fragment
        // so the result comes back to the fragment's onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), permission))
            fragment.requestPermissions(new String[]{permission}, requestCode);
        else
            startAppDetailsSettingsPage(fragment);
    }

    private static void startAppDetailsSettingsPage(Activity activity) {
        activity.startActivity(getIntent(activity));
    }

    private static void startAppDetailsSettingsPage(Fragment fragment) {
        fragment.startActivity(getIntent(fragment.getActivity()));
    }

    @NonNull
    private static Intent getIntent(Context context) {
        // The package: URI carrying this app's package name makes the settings screen open on this
        // app's own details.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

}
