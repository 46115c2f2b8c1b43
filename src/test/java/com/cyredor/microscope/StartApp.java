/*
 * Walks the launcher path as a user would. It finds the launcher activity through the package
 * manager, starts it and saves a screenshot. It then clicks the camera area and starts the
 * activity that click asked for. After it answers the permission dialog and grants the permission,
 * it resumes the camera screen, waits for state 2 and screenshots it. start() builds each activity
 * fully and fires the surface callbacks when the layout has a drawView1.
 */
package com.cyredor.microscope;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on the Robolectric host: `mvn test -Dtest=StartApp`. It does the host's part
 * only and prints a PNG screenshot of each screen. GL does not run under the host, so the lens
 * shows no preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.phone();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first resolved launcher activity; get(0) throws if the package declares none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Activity first = start(launcher.activityInfo.name, launch).get();
        screenshot(first, "first-screen");

        first.findViewById(R.id.cameraLayout).performClick();
        // Robolectric records the started intent rather than launching it, so the test starts the
        // named class itself.
        Intent next = shadowOf(first).getNextStartedActivity();
        ActivityController<? extends Activity> camera = start(next.getComponent().getClassName(), next);
        // The permission prompt: the app's explanation, then the system's, both answered yes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.grant(Manifest.permission.CAMERA);
        // After the grant, a pause and resume takes the screen through resume again with the
        // permission held.
        camera.pause().resume();
        ActivityCamera screen = (ActivityCamera) camera.get();
        Host.waitFor(() -> screen.drawController.currentState == 2);
        // The view is drawn between ticks.
        Host.stopClock(screen);
        Host.tick(screen);
        screenshot(screen, "camera-screen");
        // Takes the camera screen all the way through pause, stop and destroy.
        camera.pause().stop().destroy();
    }

    private static ActivityController<? extends Activity> start(String name, Intent intent) throws Exception {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        View drawView = controller.get().findViewById(R.id.drawView1);
        // On a layout without drawView1, findViewById returns null and the surface step is
        // skipped.
        if (drawView != null) {
            Host.surfaceCreated(drawView);
        }
        // Gives the activity 200 ms of real time with the main looper idled throughout.
        Host.idle(200);
        return controller;
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // setup() has laid out the decor view, so its size is the whole screen's.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is resolved against the working directory and printed in full.
        File file = new File("target", name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
