/*
 * Robolectric tests of ActivityCamera: each test stores a launch count and a rating flag in the
 * MisPreferencias preferences, builds the screen, and then checks dialogs, started intents, camera
 * parameters, toasts or the renderer's zoom. start tears down any earlier screen first, so one
 * test can relaunch several times, and tearDown pauses the last screen. Whether Host.grant gave
 * camera permission decides whether the screen opens the camera or first explains and requests it.
 */
package com.cyredor.microscope;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityCameraTest {
    private ActivityController<ActivityCamera> controller;

    @Before
    public void setUp() {
        Host.phone();
        ActivityCamera.capturing = true;
    }

    @After
    public void tearDown() {
        // Null when the test never started a screen.
        if (controller != null) {
            controller.pause();
        }
    }

    private ActivityCamera start() {
        return start(0, false);
    }

    /**
     * Starts the screen with the launch count and rating flag stored before it.
     */
    private ActivityCamera start(int launches, boolean rated) {
        // The running screen is paused, stopped and destroyed before the next one is built, so two
        // screens never overlap within one test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // commit writes synchronously, so the values are in place before setup creates the screen;
        // launches is the count before this launch, and the screen adds one, so a stored 2 becomes
        // 3.
        preferences().edit().putInt("numejecuciones", launches).putBoolean("evaluada", rated).commit();
        controller = Robolectric.buildActivity(ActivityCamera.class).setup();
        return controller.get();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work that the click posted to the main looper before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    }

    private static Camera.Parameters cameraParameters() {
        // Tests set supported focus and flash modes on these parameters before the screen opens
        // camera 0; the camera is released here so that the screen can open it.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    private static void touch(DrawView view, int x, int y) {
        // A down and then an up at the same point, both at time 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void thirdLaunchAsksForRatingAndYesOpensTheStore() {
        Host.grant(CAMERA);
        // Two stored launches make this the third, which is the launch that shows the rating
        // dialog.
        ActivityCamera activity = start(2, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.cyredor.microscope", shadowOf(activity).getNextStartedActivity().getDataString());
        // The count and the flag are checked after a pause, where the screen stores them: 2 became
        // 3, and the positive answer set the flag.
        controller.pause();
        assertEquals(3, preferences().getInt("numejecuciones", 0));
        assertTrue(preferences().getBoolean("evaluada", false));
    }

    @Test
    public void ratingDialogRules() {
        Host.grant(CAMERA);
        start(3, false);
        // A stored 3 makes the fourth launch, which shows no dialog; a stored 5 makes the sixth,
        // which shows it again.
        assertNull("count 4", ShadowAlertDialog.getLatestAlertDialog());
        ActivityCamera activity = start(5, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.pause();
        // The default of true makes this check pass only if false was written.
        assertFalse(preferences().getBoolean("evaluada", true));
        // Clears the latest dialog, so the next null check sees only what the rated launch shows.
        ShadowAlertDialog.reset();
        start(8, true);
        assertNull("rated already", ShadowAlertDialog.getLatestAlertDialog());
        // With camera permission denied, the latest dialog on the third launch is the permission
        // dialog, not the rating one.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        start(2, false);
        assertEquals("Inform and request", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void missingCameraPermissionIsExplainedThenRequested() {
        // No permission is granted here, so the screen explains the need before it requests.
        ActivityCamera activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to enable CAMERA permissions", shadowOf(dialog).getMessage());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 2 and asks for CAMERA alone, and no camera is opened while it is
        // pending.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
        assertNull(Host.camera(activity));
    }

    @Test
    public void grantedCameraIsOpenedAndConfigured() {
        // With macro supported the screen picks it; on the 720 x 1280 screen the picture size is
        // 800 wide, and one focus area and one metering area are set.
        shadowOf(cameraParameters()).setSupportedFocusModes("auto", "macro");
        Host.grant(CAMERA);
        Camera.Parameters parameters = Host.camera(start()).getParameters();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(800, parameters.getPictureSize().width);
        assertEquals("macro", parameters.getFocusMode());
        assertEquals(1, parameters.getFocusAreas().size());
        assertEquals(1, parameters.getMeteringAreas().size());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void pictureSizeIsTheLargestWithinTheScreen() {
        Host.grant(CAMERA);
        Camera.Parameters parameters = Host.camera(start()).getParameters();
        assertEquals(320, parameters.getPictureSize().width);
        assertEquals("auto", parameters.getFocusMode());
    }

    @Test
    @Config(qualifiers = "w100dp-h100dp-mdpi")
    public void pictureSizeIsTheLastWhenNoneFits() {
        Host.grant(CAMERA);
        assertEquals(800, Host.camera(start()).getParameters().getPictureSize().width);
    }

    @Test
    public void knobTogglesTheFlash() {
        shadowOf(cameraParameters()).setSupportedFlashModes("off", "on", "torch");
        Host.grant(CAMERA);
        ActivityCamera activity = start();
        DrawView view = activity.drawView;
        // Touches the centre of the knob zone: the first touch powers on and sets torch, and the
        // second sets off.
        touch(view, (view.zoneLeft + view.zoneRight) / 2, (view.zoneTop + view.zoneBottom) / 2);
        assertTrue(view.isPoweredOn());
        assertEquals("torch", Host.camera(activity).getParameters().getFlashMode());
        touch(view, (view.zoneLeft + view.zoneRight) / 2, (view.zoneTop + view.zoneBottom) / 2);
        assertEquals("off", Host.camera(activity).getParameters().getFlashMode());
        // Without a torch the flash is set on; the light is applied again at resume.
        touch(view, (view.zoneLeft + view.zoneRight) / 2, (view.zoneTop + view.zoneBottom) / 2);
        controller.pause();
        // Torch is taken out of the supported modes while the screen is paused.
        shadowOf(cameraParameters()).setSupportedFlashModes("off", "on");
        controller.resume();
        assertEquals("on", Host.camera(activity).getParameters().getFlashMode());
    }

    @Test
    public void lensTouchAsksForFocus() {
        Host.grant(CAMERA);
        ActivityCamera activity = start();
        Camera camera = Host.camera(activity);
        // The light set at resume asked for a focus already.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        // The earlier focus has completed, so a focus request seen now comes from this touch at
        // the lens centre.
        touch(activity.drawView, activity.drawView.lensCenterX, activity.drawView.lensCenterY);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void galleryOpensOnlyWithStorage() {
        ActivityCamera activity = start();
        activity.galleryButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("image/*", intent.getType());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.galleryButton.performClick();
        assertEquals("Error! No SDCARD Found!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backFinishesTheScreen() {
        ActivityCamera activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void seekBarSetsTheZoom() {
        ActivityCamera activity = start();
        ((SeekBar) activity.findViewById(R.id.zoomSeekBar)).setProgress(95);
        // Progress 95 gives 1 + (4 − 1) × 95 / 100 = 3.85 through ZoomController, read from the
        // renderer's private field.
        assertEquals(3.85f, (float) ReflectionHelpers.getField(activity.renderer, "zoom"), 0.001f);
    }

    @Test
    public void displayOrientationFollowsFacingAndRotation() {
        // Camera 1 is added as front-facing with 270; camera 0 is checked against the back table.
        Host.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Activity activity = Robolectric.setupActivity(Activity.class);
        CameraHelper helper = new CameraHelper(activity);
        int[] back = {90, 0, 270, 180};
        int[] frontDegrees = {90, 0, 270, 180};
        // Display rotations 0 to 3; both cameras expect 90, 0, 270 and 180 in turn.
        for (int rotation = 0; rotation < 4; rotation++) {
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
            assertEquals(back[rotation], helper.getCameraDisplayOrientation(activity, 0));
            assertEquals(frontDegrees[rotation], helper.getCameraDisplayOrientation(activity, 1));
        }
    }
}
