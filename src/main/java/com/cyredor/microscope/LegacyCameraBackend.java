/*
 * Answers camera queries without looking at the id: every camera reports back-facing with
 * orientation 90, and open returns Camera.open() for the default camera.
 */
package com.cyredor.microscope;

import android.content.Context;
import android.hardware.Camera;

public class LegacyCameraBackend implements CameraHelper.CameraBackend {
    public LegacyCameraBackend(Context context) {
    }

    @Override
    public void readInfo(int cameraId, CameraHelper.CameraInfoHolder out) {
        out.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        out.orientation = 90;
    }

    @Override
    public Camera open(int cameraId) {
        return Camera.open();
    }
}
