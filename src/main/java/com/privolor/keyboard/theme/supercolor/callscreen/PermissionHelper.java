/*
 * Checks and requests the camera runtime permission for a fragment, pairing the request with a
 * fixed request code.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionHelper {

    /** Request code that the fragment's onRequestPermissionsResult checks for the camera. */
    public static final int REQUEST_CODE_CAMERA = 9799;

    /**
     * True only when the permission is granted now; on Android versions without runtime
     * permissions, this reflects the manifest.
     */
    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** The result comes back to the fragment's onRequestPermissionsResult. */
    public static void requestCameraPermission(Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
    }
}
