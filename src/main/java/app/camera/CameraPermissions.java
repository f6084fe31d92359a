/*
 * Lists the runtime permissions the camera code asks for, which here is only the camera
 * permission.
 */
package app.camera;

import android.Manifest;

public final class CameraPermissions {
    public final static String[] permissions = {Manifest.permission.CAMERA};
}
