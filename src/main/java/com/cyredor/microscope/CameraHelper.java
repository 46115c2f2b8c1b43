/*
 * Chooses a camera backend once, by SDK level, and sends every camera info read and open through
 * it; the orientation helper combines the display rotation with that info. The holder is an
 * out-parameter that the caller allocates and the backend fills, so both backends return results
 * in one shape.
 */
package com.cyredor.microscope;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

public class CameraHelper {
    public static class CameraInfoHolder {
        public int facing;
        public int orientation;
    }
    /**
     * Two implementations: one queries the per-id Camera API, the other reports fixed values and
     * opens the default camera.
     */
    public interface CameraBackend {
        void readInfo(int cameraId, CameraInfoHolder out);
        Camera open(int cameraId);
    }
    private final CameraBackend api;
    public CameraHelper(Context context) {
        // Only devices at GINGERBREAD or later get the backend that honours cameraId; older ones
        // get the fixed answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            api = new ModernCameraBackend();
        } else {
            api = new LegacyCameraBackend(context);
        }
    }
    /**
     * Degrees for Camera.setDisplayOrientation. Front, which that call mirrors first: (360 - (270 +
     * 0) % 360) % 360 = 90. Back: (90 - 270 + 360) % 360 = 180. Adding 360 keeps the result
     * non-negative. An unknown rotation counts as 0.
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        // A fresh holder per call; readCameraInfo fills both fields before they are read.
        CameraInfoHolder info = new CameraInfoHolder();
        readCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            return (info.orientation - degrees + 360) % 360;
        }
    }
    public void readCameraInfo(int cameraId, CameraInfoHolder out) {
        api.readInfo(cameraId, out);
    }
    public Camera openCamera(int cameraId) {
        return api.open(cameraId);
    }
}
