/*
 * Answers camera queries per id through Camera.getCameraInfo, copying facing and orientation into
 * the caller's holder, and opens the camera with the same id.
 */
package com.cyredor.microscope;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

/**
 * CameraHelper creates this only at GINGERBREAD or above, where the per-id calls exist.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ModernCameraBackend implements CameraHelper.CameraBackend {
    public ModernCameraBackend() {
    }

    @Override
    public void readInfo(int cameraId, CameraHelper.CameraInfoHolder out) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        out.facing = info.facing;
        out.orientation = info.orientation;
    }

    @Override
    public Camera open(int cameraId) {
        return Camera.open(cameraId);
    }
}
