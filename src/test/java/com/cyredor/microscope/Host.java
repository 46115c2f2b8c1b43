package com.cyredor.microscope;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import engine.Timing;

/**
 * The host's part: a phone's back camera (id 0, mounted at 90 degrees) and storage, the user's
 * yes to permissions, the surface the system creates, and time for the app's threads.
 */
public final class Host {
    public static void phone() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Gives the device camera id, facing that way with its sensor mounted at orientation degrees.
     */
    public static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    public static void surfaceCreated(View view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * Runs the main looper until done holds, for at most ten seconds.
     */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle(5);
        }
    }

    /**
     * Stops the screen's clock thread, so that the test ticks the screen itself through its own
     * onTick, as the clock does, and reads everything between ticks.
     */
    public static void stopClock(ActivityCamera activity) {
        activity.stopCaptureThread();
    }

    /**
     * Lets the clock's period of real time pass, ticks the screen once and runs the main looper.
     */
    public static void tick(ActivityCamera activity) {
        idle(Timing.PERIOD);
        activity.onTick(System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ticks the screen until done holds, for at most ten seconds.
     */
    public static void tickUntil(ActivityCamera activity, BooleanSupplier done) {
        waitFor(() -> {
            tick(activity);
            return done.getAsBoolean();
        });
    }

    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    /**
     * The camera the screen holds open.
     */
    public static Camera camera(ActivityCamera activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraController"), "camera");
    }
}
