/*
 * Drives the camera screen on the Robolectric host through Host's helpers. Each test sets up a
 * back camera, storage and the camera permission, then builds the activity. It then either lets
 * the screen's clock thread run, or stops it and ticks the screen by hand, so that drawing and
 * state reads fall between ticks. The draw controller's currentState is 1 until the surface exists
 * and 2 once running, and 3 to 7 cover an ocular swap. The focus tests move FocusManager along
 * with the main looper's virtual time.
 */
package com.cyredor.microscope;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import camera.CameraCallbacks;
import camera.FocusManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MicroscopeTest {
    private ActivityController<ActivityCamera> controller;
    private ActivityCamera activity;
    private DrawView view;

    @Before
    public void setUp() {
        Host.phone();
        Host.grant(CAMERA);
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // camera info and permission must already be in place.
        controller = Robolectric.buildActivity(ActivityCamera.class).setup();
        activity = controller.get();
        view = activity.drawView;
    }

    @After
    public void tearDown() {
        // Leaves each test's activity paused before the next test builds its own.
        controller.pause();
    }

    /**
     * Draws the view as the screen would, and returns the texts it drew.
     */
    private List<String> draw(Bitmap bitmap) {
        List<String> texts = new ArrayList<>();
        // The anonymous Canvas records every string passed to drawText and still draws it, so one
        // pass gives both the pixels in the bitmap and the labels in call order.
        view.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }

    @Test
    public void clockRunsTheMicroscopeOnceTheSurfaceExists() {
        // Without a surface the controller stays in state 1, even after 100 ms of looper work.
        Host.idle(100);
        assertEquals(1, activity.drawController.currentState);
        Host.surfaceCreated(view);
        // The screen's own clock thread advances the controller here, while waitFor idles the main
        // looper and fails after ten seconds.
        Host.waitFor(() -> activity.drawController.currentState == 2);
        // From here the test ticks, so that the view is drawn between ticks.
        Host.stopClock(activity);
        Host.tick(activity);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // A fresh screen draws exactly one text, the ocular label 5x.
        assertEquals(List.of("5x"), draw(bitmap));
        assertEquals(0xFF263238, bitmap.getPixel(5, 5));
        assertEquals(0xFF616161, bitmap.getPixel((view.zoneLeft + view.zoneRight) / 2, (view.zoneTop + view.zoneBottom) / 2));
        // The panel animates, so which of its frames shows at this point depends on timing; any of
        // the three colours passes.
        assertTrue(Set.of(0xFF455A64, 0xFF52707C, 0xFF5F8594).contains(bitmap.getPixel(view.panelLeft + 20, view.panelTop + 20)));
        assertEquals(0xFFB0BEC5, bitmap.getPixel(view.lensCenterX, view.imageTop + (view.imageBottom - view.imageTop) * 56 / 515));
    }

    @Test
    public void tappingAnOcularSwapsItThroughStatesThreeToSeven() {
        Host.stopClock(activity);
        Host.surfaceCreated(view);
        Host.tickUntil(activity, () -> activity.drawController.currentState == 2);
        // The tap sets the renderer's zoom at once, before any tick runs; the swap itself starts
        // on a later tick as state 3.
        activity.ocular10xImageView.performClick();
        assertEquals(3.01f, (float) ReflectionHelpers.getField(activity.renderer, "zoom"), 0.001f);
        Host.tickUntil(activity, () -> activity.drawController.currentState == 3);
        Set<Integer> states = new TreeSet<>(Set.of(2));
        Point[] removing = null;
        Point[] placing = null;
        // Each pass adds the state to the set, samples the view the first time it is removing
        // (state 4) or placing (state 5), then ticks; the loop ends when the controller is back in
        // 2.
        while (activity.drawController.currentState != 2) {
            int state = activity.drawController.currentState;
            states.add(state);
            if (state == 4 && removing == null) {
                assertEquals(DrawView.ViewState.REMOVING, view.getEstado());
                removing = new Point[]{new Point(view.startTopLeft), new Point(view.endTopLeft)};
                activity.ocular20xImageView.performClick();
            } else if (state == 5 && placing == null && view.getEstado() == DrawView.ViewState.PLACING) {
                placing = new Point[]{new Point(view.startTopLeft), new Point(view.endTopLeft)};
                assertEquals(View.VISIBLE, activity.ocular5xImageView.getVisibility());
                assertEquals(View.INVISIBLE, activity.ocular10xImageView.getVisibility());
            }
            Host.tick(activity);
        }
        assertEquals(Set.of(2, 3, 4, 5, 6, 7), states);
        Point lens = new Point(view.imageLeft, view.imageTop);
        // Removal takes the old ocular from the lens position to the first tray slot, and placing
        // brings the new one from the second tray slot to the lens.
        assertEquals(List.of(lens, view.trayPointsTop[0]), List.of(removing));
        assertEquals(List.of(view.trayPointsTop[1], lens), List.of(placing));
        // At the end of the swap the ocular rests within 8 px of imageTop.
        assertEquals(view.imageTop, view.currentTopLeft.y, 8);
        // The 20x tap came while the swap ran: ignored.
        for (int tick = 0; tick < 15; tick++) {
            Host.tick(activity);
        }
        assertEquals(2, activity.drawController.currentState);
        // Index 1 goes with the drawn 10x label.
        assertEquals(1, view.getIndexOcularActual());
        assertEquals(List.of("10x"), draw(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void focusIsAskedOnATimerWhileNotPaused() {
        Camera camera = Host.camera(activity);
        // Each invokeAutoFocusCallback answers the pending request as a success; after one
        // INTERVAL of looper time the screen has asked again.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FocusManager.INTERVAL));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // Once focusing is paused, two full intervals pass without a new request.
        activity.pauseFocusing();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * FocusManager.INTERVAL));
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void focusManagerRules() {
        // A one-element array, so that the anonymous callbacks can count each onFocusRequested.
        int[] asked = {0};
        FocusManager focus = new FocusManager(new CameraCallbacks() {
            public void onTick(long time) {
            }

            public void onFocusRequested() {
                asked[0]++;
            }

            public void onCameraError() {
            }
        });
        Runnable interval = () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FocusManager.INTERVAL));
        // Turning the flash on before start asks for nothing.
        focus.onFlashOn();
        assertEquals("not started", 0, asked[0]);
        focus.start();
        interval.run();
        assertEquals(1, asked[0]);
        // While a request is in flight, a full interval adds no new one.
        focus.onFocusStarted();
        interval.run();
        assertEquals("in flight", 1, asked[0]);
        // A taken picture asks at once, even though the earlier request is still in flight.
        focus.onPictureTaken();
        assertEquals("fresh focus", 2, asked[0]);
        focus.onFocusSucceeded();
        // The gallery press restarts the wait: half an interval later there is still no request,
        // and the third comes a full interval after the press.
        focus.onGalleryPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FocusManager.INTERVAL / 2));
        assertEquals("put off", 2, asked[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FocusManager.INTERVAL / 2));
        assertEquals(3, asked[0]);
        focus.stop();
        interval.run();
        assertEquals("stopped", 3, asked[0]);
    }
}
