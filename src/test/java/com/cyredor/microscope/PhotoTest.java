/*
 * Tests the shutter path end to end on the host. CameraWithPicture replaces the host camera's
 * takePicture with a fixed JPEG and can make open fail. setUp brings the screen to state 2 with
 * the clock stopped. Tests then press the shutter, wait for ActivityCamera.capturing to turn true
 * again, and read the saved JPEG back from the public Pictures/Microscope folder. The photos are
 * probed at the renderer's lens point for magnification, mask, overlay and zoom, and NV21 frames
 * fed to the preview callback show how frames reach the renderer.
 */
package com.cyredor.microscope;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Environment;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import render.Renderer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PhotoTest.CameraWithPicture.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * The device's picture, which the host's camera does not give: 640 x 480, white with a red
     * 40 px square in the middle.
     */
    @Implements(Camera.class)
    public static class CameraWithPicture extends ShadowCamera {
        /**
         * Counts takePicture calls; it is static, so setUp zeroes it before each test.
         */
        static int taken;
        /**
         * While true, open throws, so a resume leaves the screen with no camera.
         */
        static boolean busy;
        @RealObject
        Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            taken++;
            // Preview stops during the shot, and the tests check that it runs again once the save
            // is over.
            stopPreview();
            Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.WHITE);
            Paint red = new Paint();
            red.setColor(Color.RED);
            // A 40 px square from (300,220) to (340,260), centred on (320,240) of the 640 x 480
            // picture.
            new Canvas(picture).drawRect(300, 220, 340, 260, red);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The JPEG goes to the jpeg callback on the calling thread, so the screen's save
            // begins inside the shutter's performClick.
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    private ActivityController<ActivityCamera> controller;
    private ActivityCamera activity;
    /**
     * The folder the screen saves photos to; the tests clear it or list it.
     */
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Microscope");

    @Before
    public void setUp() {
        Host.phone();
        Host.grant(CAMERA);
        CameraWithPicture.taken = 0;
        CameraWithPicture.busy = false;
        // capturing is static, and true means the shutter is ready; it is set here so that a value
        // left by an earlier test does not carry over.
        ActivityCamera.capturing = true;
        controller = Robolectric.buildActivity(ActivityCamera.class).setup();
        activity = controller.get();
        Host.stopClock(activity);
        Host.surfaceCreated(activity.drawView);
        Host.tickUntil(activity, () -> activity.drawController.currentState == 2);
    }

    @After
    public void tearDown() {
        controller.pause();
    }

    private Bitmap shoot() throws Exception {
        // Old photos are deleted so that the one new file is at index 0 afterwards.
        if (folder.exists()) {
            for (File old : folder.listFiles()) {
                old.delete();
            }
        }
        activity.shutterButton.performClick();
        // capturing turns true again once the shot is over.
        Host.waitFor(() -> ActivityCamera.capturing);
        return decode(folder.listFiles()[0]);
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] jpeg = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static boolean red(int pixel) {
        // Loose thresholds, since JPEG coding and scaling move pure red off its exact value.
        return Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80;
    }

    /**
     * Width of the red square on the row through the lens centre.
     */
    private static int redWidth(Bitmap photo) {
        int width = 0;
        for (int x = 0; x < photo.getWidth(); x++) {
            // Counts the red pixels across the full width of the row at LENS_Y of the photo's
            // height.
            width += red(photo.getPixel(x, (int) (photo.getHeight() * Renderer.LENS_Y))) ? 1 : 0;
        }
        return width;
    }

    @Test
    public void shutterSavesTheRenderedPhoto() throws Exception {
        activity.shutterButton.performClick();
        activity.shutterButton.performClick();
        assertEquals("a second tap while saving", 1, CameraWithPicture.taken);
        // Straight after the shot the fake takePicture has stopped the preview, and it has not
        // restarted yet.
        assertFalse(shadowOf(Host.camera(activity)).isPreviewing());
        Host.waitFor(() -> ActivityCamera.capturing);
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // The name is exactly 14 digits followed by .jpg.
        assertTrue(files[0].getName().matches("\\d{14}\\.jpg"));
        // The saved file has been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getAbsolutePath()));
        assertTrue(shadowOf(Host.camera(activity)).isPreviewing());
        Bitmap photo = decode(files[0]);
        // The 640 x 480 picture is saved 480 wide, and by the lens coordinates below 640 high,
        // turned for the back camera's 90 degrees.
        assertEquals(480, photo.getWidth());
        int lensX = (int) (480 * Renderer.LENS_X);
        int lensY = (int) (640 * Renderer.LENS_Y);
        // The square from the picture's middle shows red at the lens point.
        assertTrue("magnified centre", red(photo.getPixel(lensX, lensY)));
        // 113 px right of the lens centre the red channel is low, so the area outside the lens is
        // masked.
        assertTrue("mask", Color.red(photo.getPixel(lensX + 113, lensY)) < 90);
        int corner = photo.getPixel(3, 3);
        // The corner carries the overlay colour: red near 0x26 and blue near 0x38, each within 12
        // to allow for JPEG loss.
        assertEquals("overlay", 0x26, Color.red(corner), 12);
        assertEquals(0x38, Color.blue(corner), 12);
        activity.shutterButton.performClick();
        assertEquals("works again", 2, CameraWithPicture.taken);
        Host.waitFor(() -> ActivityCamera.capturing);
    }

    @Test
    public void shutterWorksAgainAfterAFailedShot() throws Exception {
        // A file where the folder should be: the photo cannot be written.
        folder.getParentFile().mkdirs();
        // createNewFile returns true only if nothing was at that path, so the plain file now
        // stands where the folder is needed.
        assertTrue(folder.createNewFile());
        controller.pause();
        CameraWithPicture.busy = true;
        // Resuming while busy is set makes the camera open fail.
        controller.resume();
        activity.shutterButton.performClick();
        // With no camera the shutter takes nothing, and capturing stays true.
        assertTrue("no camera", ActivityCamera.capturing);
        controller.pause();
        CameraWithPicture.busy = false;
        controller.resume();
        // With the camera back, the shot is taken but the write fails; capturing must still return
        // to true and the preview must restart.
        activity.shutterButton.performClick();
        Host.waitFor(() -> ActivityCamera.capturing);
        assertEquals(1, CameraWithPicture.taken);
        assertTrue(shadowOf(Host.camera(activity)).isPreviewing());
        // No file was saved, so nothing reached the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        activity.shutterButton.performClick();
        assertEquals(2, CameraWithPicture.taken);
        Host.waitFor(() -> ActivityCamera.capturing);
    }

    @Test
    public void withoutStorageNothingIsTaken() {
        // Set after setUp, so the camera is already running and only the storage check at the
        // shutter fails.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.shutterButton.performClick();
        assertEquals("Error! No SDCARD Found!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, CameraWithPicture.taken);
        assertFalse(folder.exists());
    }

    @Test
    public void higherZoomMagnifiesThePhotoMore() throws Exception {
        // shoot clears the folder first, so each width comes from its own photo.
        int at45 = redWidth(shoot());
        ((SeekBar) activity.findViewById(R.id.zoomSeekBar)).setProgress(95);
        int at95 = redWidth(shoot());
        // The 40 px square measures about 94 px across the lens row at the starting zoom and about
        // 154 px at progress 95, each within 6 px.
        assertEquals(94, at45, 6);
        assertEquals(154, at95, 6);
    }

    @Test
    public void previewFramesReachTheRendererUpright() {
        Camera camera = Host.camera(activity);
        assertTrue(shadowOf(camera).isPreviewing());
        // Luma 82, V 240, U 90 is red.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, 0, 640 * 480, (byte) 82);
        for (int i = 640 * 480; i < nv21.length; i += 2) {
            nv21[i] = (byte) 240;
            nv21[i + 1] = (byte) 90;
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        Bitmap frame = ReflectionHelpers.getField(activity.renderer, "frame");
        // The renderer's frame is 480 x 640: the landscape sensor image turned upright for the
        // 90-degree back camera.
        assertEquals(480, frame.getWidth());
        assertEquals(640, frame.getHeight());
        assertTrue(red(frame.getPixel((int) (480 * Renderer.LENS_X), (int) (640 * Renderer.LENS_Y))));
        // A front camera at 270 degrees: shown mirrored, the sensor's top left lands bottom right.
        Host.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        controller.pause().resume();
        // Chroma 128 carries no colour; luma is 16 everywhere except 235 in the sensor's top-left
        // 320 x 240 quarter.
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, 640 * 480, (byte) 16);
        for (int row = 0; row < 240; row++) {
            Arrays.fill(nv21, row * 640, row * 640 + 320, (byte) 235);
        }
        shadowOf(Host.camera(activity)).invokePreviewCallback(nv21);
        frame = ReflectionHelpers.getField(activity.renderer, "frame");
        int x = (int) (480 * Renderer.LENS_X);
        int y = (int) (640 * Renderer.LENS_Y);
        // Three neighbours 20 px diagonally off the lens point are exactly black, and only the
        // bottom-right one is bright.
        assertEquals(Color.BLACK, frame.getPixel(x - 20, y - 20));
        assertEquals(Color.BLACK, frame.getPixel(x + 20, y - 20));
        assertEquals(Color.BLACK, frame.getPixel(x - 20, y + 20));
        assertTrue(Color.green(frame.getPixel(x + 20, y + 20)) > 240);
    }
}
