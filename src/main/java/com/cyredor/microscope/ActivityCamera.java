/*
 * Runs the portrait, full-screen microscope camera screen. It opens the device camera through an
 * inner controller, drives a GL renderer whose zoom comes from three ocular buttons and a seek
 * bar, and saves photos through ImageSaver. onResume starts the capture thread, the focus manager
 * and the camera, then applies the flash state. onPause tears them down only when running is true.
 * A static capturing flag keeps the shutter and gallery buttons idle while a save is in progress,
 * and banner and interstitial ads, a rate prompt driven by a persisted run counter, and runtime
 * camera and storage permissions are handled alongside.
 */
package com.cyredor.microscope;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyredor.microscope.image.ImageSaver;
import com.example.splashscreen.InterstitialManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import apps.AdUnits;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import camera.BitmapLoader;
import camera.CameraCallbacks;
import camera.CaptureThread;
import camera.FocusManager;
import camera.ZoomController;
import engine.Timing;
import render.RenderSource;
import render.Renderer;

/**
 * The activity acts as its own listener for the seek bar, the ocular buttons, camera and draw-view
 * callbacks, and interstitial close events, so each of those paths ends in a method below.
 */
public class ActivityCamera extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, CameraCallbacks, DrawView.CustomEventListener, InterstitialManager.InterstitialListener {

    private static final String TAG = "ActivityCamera";
    /**
     * Instance field that starts true, so onCreate sees it as true on every new instance and bumps
     * numEjecuciones each time an instance is created.
     */
    public boolean firstRun = true;
    /**
     * Loaded from preferences in loadPreferences, incremented in onCreate and written back in
     * savePreferences from onPause; static, so it is shared by every instance of this activity.
     */
    static public int numEjecuciones;
    static public String miPackageName;
    public static boolean resetToDefaults;
    /**
     * Once set by the rate dialog's positive button and saved, it stops the rate dialog from ever
     * being offered again.
     */
    static public boolean evaluada;
    public InterstitialManager interstitialManager;
    Renderer renderer;
    /**
     * Holds the decoded photo only between onPictureTaken and onSaved, where it is recycled and
     * set back to null.
     */
    static Bitmap lastBitmap;
    static Bitmap backgroundBitmap;
    /**
     * Tells onPause whether onResume actually started the thread, focus manager and camera; it is
     * false when camera permission was missing.
     */
    boolean running = true;
    /**
     * Static gate for the shutter and gallery buttons: true means idle, false means a photo is
     * being taken or saved.
     */
    static boolean capturing = true;
    /**
     * Last status text; several paths also send it to the log.
     */
    String statusMessage;

    private ZoomController zoomController;
    private CameraController cameraController;
    private CameraHelper cameraSource;
    CaptureThread theThread;
    private ImageSaver imageSaver;
    ImageView ocular5xImageView;
    ImageView ocular10xImageView;
    ImageView ocular20xImageView;
    DrawView drawView;
    StateMachine drawController;
    FocusManager focusManager;
    private AdView adView;
    FrameLayout adContainer;
    public static boolean pauseado;
    private SharedPreferences preferencias;
    private RenderSource renderSource;

    File picturesDir;
    File[] arrayPictures;
    MyImageView shutterButton;
    MyImageView galleryButton;
    /**
     * Decides what happens when an interstitial closes: true finishes the activity, false opens
     * the gallery.
     */
    boolean exitOnBack = false;

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Make basic initializations
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Attach to the layout
        setContentView(R.layout.activity_camera2_v3);

        InterstitialManager.initialize(this.getBaseContext());

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        interstitialManager = new InterstitialManager(this, AdUnits.interstitialId, false);
        interstitialManager.setListener(this);

        miPackageName = getApplicationContext().getPackageName();

        preferencias = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);

        // Must follow the preferencias assignment above, because loadPreferences reads from it.
        loadPreferences();

        drawView = findViewById(R.id.drawView1);

        if (drawView != null) {
            drawView.setOnCustomEventListener(this);
        }

        backgroundBitmap = BitmapLoader.loadBackground(this);

        // The renderer is initialised before its background is set, and the same object is then
        // used as the render source handed to ImageSaver.
        renderer = new Renderer();
        renderer.init();
        renderer.setBackground(backgroundBitmap);

        renderSource = renderer;
        // Starts at 45, the same zoom the 5x ocular button selects.
        zoomController = new ZoomController(renderer);
        zoomController.setZoom(45);
        imageSaver = new ImageSaver(this, renderSource);

        imageSaver.setSurfaceView(findViewById(R.id.surfaceView));


        // cameraSource has to exist before CameraController runs, since setUpCamera uses it to
        // open the camera and read its orientation and facing.
        cameraSource = new CameraHelper(this);
        cameraController = new CameraController();

        // Fills the ocular, shutter and gallery fields; hideOcular and setUpGalleryAndShutter
        // below use those fields, so this call has to come first.
        bindViews();
        // The 5x ocular, whose button selects zoom 45, starts hidden, matching the zoom set in
        // onCreate.
        hideOcular(DrawView.Codes.OCULAR_5X);
        setUpGalleryAndShutter();

        drawController = new StateMachine(this);
        focusManager = new FocusManager(this);

        adContainer = findViewById(R.id.ad_view_container);
        // Posting queues loadAd on the UI thread so it runs after onCreate returns.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });

        statusMessage = "primeravez=" + firstRun + ",  numejecuciones=" + numEjecuciones;
        Log.d(TAG, statusMessage);
        // Example: numEjecuciones loaded as 5 becomes 6 here; it is saved in onPause, so the next
        // launch starts from 6.
        if (firstRun) {
            numEjecuciones++;
            firstRun = false;
        }

        // The dialog appears only on launches whose count is a multiple of 3 (3, 6, 9...), only
        // until the user accepts, and only when camera permission is already granted.
        if ((!evaluada) && ((numEjecuciones % 3) == 0) && checkCameraPermission())
            showRateDialog();
    }

    /**
     * Returns false only when external storage is not mounted or making the directory throws; each
     * case shows a toast, and the shutter and gallery actions stop there.
     */
    private boolean createPictureDirectory() {
        // Create directory for pictures
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "Error! No SDCARD Found!", Toast.LENGTH_LONG)
                    .show();
            return false;
        } else {
            // The folder is Pictures/Microscope in shared external storage, the same folder name
            // passed to imageSaver.save.
            picturesDir = new File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    + File.separator + "Microscope");
            try {
                picturesDir.mkdirs();
                // Refreshes arrayPictures every time the directory is checked, that is, on each
                // shutter or gallery tap that gets this far.
                reverseFileList();
            } catch (Exception e) {
                Toast.makeText(ActivityCamera.this,
                        "Error when creating directory", Toast.LENGTH_LONG)
                        .show();
                return false;
            }
            return true;
        }
    }


    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(ActivityCamera.this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 23 camera permission is granted at install, so the method returns true without
     * asking.
     */
    private boolean checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            String permission = Manifest.permission.CAMERA;
            if (!hasPermission(permission)) {
                statusMessage = "STORAGE NOT granted!";
                return false;
            } else {
                statusMessage = "STORAGE granted!";
                return true;
            }
        }
        return true;
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE only on API 23 to 29; on every other level it returns true
     * without a check.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 30) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (!hasPermission(permission)) {
                statusMessage = "STORAGE NOT granted!";
                return false;
            } else {
                statusMessage = "STORAGE granted!";
                return true;
            }
        }
        return true;
    }

    /**
     * The negative button does nothing, so evaluada stays false and the dialog comes back on the
     * next launch whose count is a multiple of 3.
     */
    private void showRateDialog() {
        new AlertDialog.Builder(ActivityCamera.this)
                .setView(getLayoutInflater().inflate(R.layout.dialogo_cinco_estrellas, null))
                .setPositiveButton(R.string.si_etiqueta, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStore();
                        // Only in memory here; savePreferences writes it in the next onPause.
                        evaluada = true;
                    }
                })
                .setNegativeButton(R.string.no_etiqueta, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();

    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner. Example: 1080 px at
     * density 2.625 gives 411.4, truncated to 411 dp.
     */
    private AdSize computeAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Devuelve el tamaño de adaptación para ancho completo.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

    }

    /**
     * Builds a fresh AdView each call; the field then points at the new view, which onResume,
     * onPause and onDestroy resume, pause and destroy.
     */
    void loadAd() {
        adView = new AdView(this);
        adView.setAdUnitId(AdUnits.bannerId);
        // Clears any earlier banner so the container holds only the new one.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdSize adSize = computeAdSize();
        adView.setAdSize(adSize);
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();
        adView.loadAd(adRequest);
    }

    /**
     * Maps each permission to the request code that onRequestPermissionsResult switches on: 2 for
     * CAMERA, 1 for WRITE_EXTERNAL_STORAGE. Any other name keeps code 0 and empty title and
     * message.
     */
    private void requestPermission(boolean informar, boolean forzar, String permissionName) {
        int requestCode = 0;
        String title = "";
        String message = "";
        if (permissionName.equals(Manifest.permission.CAMERA)) {
            requestCode = 2;
            title = "Inform and request";
            message = "You need to enable CAMERA permissions";
        } else if (permissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestCode = 1;
            title = "Inform and request";
            message = "You need to enable STORAGE permissions";
        }
        try {

            // A dialog is shown first only when informar is true and either forzar is true or the
            // system says a rationale should be shown. The camera paths pass true and true, so
            // they always explain; the storage paths pass false and false, so they request
            // directly.
            if (informar && (forzar || ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName))) {

                // Si queremos que informe antes de pedir el permiso
                // mostramos un dialogo y pedimos seguidamente

                new PermissionRationaleDialog(this, title, message, permissionName, requestCode).show();
            } else {
                // De lo contrario lo pedimos directamente
                ActivityCompat.requestPermissions(this, new String[]{permissionName}, requestCode);
            }
        } catch (Exception ee) {
        }

    }

    /**
     * Builder with yes and no buttons: yes runs the same permission request with the given code,
     * no just dismisses.
     */
    private class PermissionRationaleDialog extends AlertDialog.Builder {
        public PermissionRationaleDialog(final Context context, String title, String message, final String permissionName, final int requestCode) {
            super(context);
            this.setTitle(title);
            this.setMessage(message);
            this.setPositiveButton(R.string.si_etiqueta, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(ActivityCamera.this, new String[]{permissionName}, requestCode);
                }
            });
            this.setNegativeButton(R.string.no_etiqueta, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
    }

    public void openStore() {
        try {
            // Opens the store page for this app's own package; any exception while starting it,
            // such as no app handling the market scheme, is swallowed.
            Uri uri = Uri.parse("market://details?id=" + miPackageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(goToMarket);
        } catch (Exception e) {
        }
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // The interstitial manager is told the activity is in front before anything else, and any
        // hidden state is set right after.
        super.onResume();
        if (interstitialManager!=null)
            interstitialManager.setResumed(true);
        hideInterstitial();
        // Without camera permission nothing is started and running stays false, so onPause skips
        // its teardown.
        boolean cameraPermission = checkCameraPermission();
        if (cameraPermission) {
            statusMessage = "ciclo Start ...";
            Log.d(TAG, statusMessage);
            running = true;
            // A new capture thread is created on each resume; the previous one was joined in
            // onPause.
            startCaptureThread();
            focusManager.start();
            if (drawController != null && drawView != null) {
                drawController.setDrawView(drawView);
            }
            if (drawController != null && zoomController != null) {
                drawController.setZoomController(zoomController);
            }
            if (adView != null)
                adView.resume();

            // The camera has to be open before onFlashButtonPressed, because setFlash does nothing
            // while the camera is null.
            cameraController.startCamera();
            // Reapplies the draw view's power state as torch on or off for the newly opened
            // camera. This method also shows a loaded interstitial, so that can happen on resume.
            onFlashButtonPressed();

        } else {
            // The camera request below always shows the rationale dialog first, because forzar is
            // true.
            running = false;
            if (!cameraPermission)
                // Solicitamos si deseamos que informe al usuario
                // y realice la solicitud del mismo.
                requestPermission(true, true, Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared on each start so an earlier back press cannot make the next interstitial close
        // finish the activity.
        exitOnBack = false;
    }

    @Override
    public void onBackPressed() {
        // When an interstitial is ready, back shows it instead of leaving, and
        // onInterstitialClosed finishes the activity afterwards; otherwise back behaves normally.
        if (interstitialManager != null && interstitialManager.isEnabled() && interstitialManager.isLoaded()) {
            exitOnBack = true;
            interstitialManager.show();
        } else
            super.onBackPressed();
    }


    /**
     * Both wrappers allow a null focusManager, so they can be called before onCreate has built it.
     */
    public void pauseFocusing() {
        if (focusManager != null) focusManager.pause();
    }

    public void resumeFocusing() {
        if (focusManager != null) focusManager.resume();
    }
    // BUTONES

    void setUpGalleryAndShutter() {
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusMessage = "galleryButton.onClick";
                animateView(galleryButton);
                focusManager.onGalleryPressed();

                // While a save is running, a gallery tap still animates and notifies the focus
                // manager but does nothing more.
                if (capturing == true) {
                    boolean storagePermission = checkStoragePermission();
                    if (storagePermission) {
                        boolean pictureDir = createPictureDirectory();
                        if (pictureDir) {
                            // If an interstitial is ready it is shown first, and
                            // onInterstitialClosed opens the gallery because exitOnBack is false;
                            // otherwise the gallery opens right away.
                            if (interstitialManager != null && interstitialManager.isEnabled() && interstitialManager.isLoaded()) {
                                exitOnBack = false;
                                interstitialManager.show();
                            } else {
                                hideInterstitial();
                                openGallery();
                            }
                        }
                    } else {// Solicitamos si deseamos que informe al usuario
                        // y realice la solicitud del mismo.
                        requestPermission(false, false, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
            }
        });


        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusMessage = "shutterButton.onClick";
                // Checks run in order: camera permission, then storage permission, then the
                // pictures directory, and only then is the photo taken. A missing camera
                // permission gets the rationale dialog; a missing storage permission is requested
                // directly.
                if (capturing == true) {
                    animateView(shutterButton);
                    boolean cameraPermission = checkCameraPermission();
                    if (cameraPermission) {
                        boolean storagePermission = checkStoragePermission();
                        if (storagePermission) {
                            boolean pictureDir = createPictureDirectory();
                            if (pictureDir)
                                try {
                                    takePhoto();
                                    focusManager.onPictureTaken();
                                } catch (Exception e) {
                                    // No picture is coming, so the shutter is freed again.
                                    capturing = true;
                                }
                        } else {// Solicitamos si deseamos que informe al usuario
                            // y realice la solicitud del mismo.
                            requestPermission(false, false, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    } else
                        requestPermission(true, true, Manifest.permission.CAMERA);
                }
            }
        });
    }

    /**
     * Called from onPause before the camera is released, so the thread has ended before the camera
     * goes away.
     */
    void stopCaptureThread() {
        statusMessage = "Finalizando hilo...";
        if (theThread != null) {
            theThread.setRunning(false);
            boolean retry = true;
            // join is retried after each interruption, so the method returns only once the thread
            // has finished, and the calling thread blocks until then.
            while (retry) {
                try {
                    theThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    // We will try it again and again...
                }
            }
        }
    }


    @Override
    public void onFocusRequested() {
        // Focus requests arriving before the controller exists are ignored.
        if (cameraController != null) cameraController.focusCamera();
    }

    @Override
    public void onCameraError() {
    }

    /**
     * Owns the single Camera instance: startCamera opens and configures it, setFlash and
     * focusCamera act on it, and stopCamera releases it; camera is null whenever it is not open.
     */
    private class CameraController {
        private int cameraId = 0;
        private Camera camera;

        /**
         * Any exception during setup is caught, so the camera may be open but only partly
         * configured, or never handed to imageSaver.
         */
        private void setUpCamera(int cameraId) {
            try {
                camera = openCamera(cameraId);
                Camera.Parameters params = null;
                if (camera != null) params = camera.getParameters();
                if (params != null) {
                    // Camera zoom values are indices into the device's zoom ratio list. Index 2 is
                    // set only when the maximum is at least 2; otherwise zoom stays as it was.
                    if (params.isZoomSupported()) {
                        float maxZoom = params.getMaxZoom();
                        float zoom = 2.0f;
                        if (maxZoom >= zoom) {
                            params.setZoom((int) Math.min(zoom, maxZoom));
                        }
                    }

                    List<Camera.Size> sizes = params.getSupportedPictureSizes();
                    for (Camera.Size s : sizes) // Check what is supported
                    {
                        Log.i("ASDF", "Supported: " + s.width + "x" + s.height);
                    }
                    // Targets the display's pixel area. For example, a 1080x1920 screen limits
                    // sizes to 2,073,600 pixels.
                    List<Camera.Size> picSizes = params.getSupportedPictureSizes();
                    Display pictureDisplay = getWindowManager().getDefaultDisplay();
                    int width = pictureDisplay.getWidth();
                    int height = pictureDisplay.getHeight();
                    if (picSizes != null) {
                        Camera.Size pictureSize = chooseBestPictureSize(picSizes, width, height);
                        if (pictureSize != null) {
                            params.setPictureSize(pictureSize.width, pictureSize.height);
                            Log.d(TAG, "pictureSize.w=" + pictureSize.width + ", pictureSize.h=" + pictureSize.height);
                        } else
                            Log.d(TAG, "pictureSize null");
                    }

                    // Single focus/metering area centered at (0, -440) in camera coordinates
                    int radius = 50;
                    int hFocusCenter = 0;
                    int vFocusCenter = -440;
                    // With radius 50 the area is left -50, top -490, right 50, bottom -390 in the
                    // camera API's -1000 to 1000 frame. Weight 1000 is the top of the allowed 1 to
                    // 1000 range.
                    Rect focus = new Rect(hFocusCenter - radius, vFocusCenter - radius, hFocusCenter + radius, vFocusCenter + radius);
                    Camera.Area area = new Camera.Area(focus, 1000);
                    List<Camera.Area> fAreas = new ArrayList<Camera.Area>();
                    List<String> fModes = params.getSupportedFocusModes();
                    // Macro focus is used only where the camera lists it; otherwise the default
                    // focus mode stays.
                    if (fModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                    }
                    fAreas.add(area);
                    // The same one-area list serves as focus and metering area, each applied only
                    // where the camera supports at least one such area.
                    if (params.getMaxNumFocusAreas() > 0) params.setFocusAreas(fAreas);
                    if (params.getMaxNumMeteringAreas() > 0) params.setMeteringAreas(fAreas);
                    camera.setParameters(params);
                }

                // The rotation and front-facing flag go to imageSaver so it can handle the
                // picture's orientation and mirroring. A front camera gives mirror true, a back
                // camera false.
                int paramsRotation = cameraSource.getCameraDisplayOrientation(ActivityCamera.this, this.cameraId);
                CameraHelper.CameraInfoHolder info = new CameraHelper.CameraInfoHolder();
                cameraSource.readCameraInfo(this.cameraId, info);

                boolean paramsMirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                statusMessage = "setUpCamera -> orientation=" + paramsRotation + ",flipHorizontal=" + paramsMirror;
                Log.d(TAG, statusMessage);


                // Runs even when params were null, so imageSaver always gets the current camera
                // reference, which may be null if opening failed.
                imageSaver.setCamera(camera, paramsRotation, paramsMirror, false);

            } catch (Exception e) {

            }
        }

        public void stopCamera() {
            releaseCamera();
        }

        public void startCamera() {
            setUpCamera(cameraId);
        }

        private Camera openCamera(int id) {
            Camera result = null;
            try {

                result = cameraSource.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * The preview callback is cleared before release and the field is nulled, so later
         * setFlash and focusCamera calls do nothing.
         */
        private void releaseCamera() {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }


        /**
         * focusManager hears about the start of every attempt but only about successes. A failed
         * autofocus sends it nothing.
         */
        private void focusCamera() {
            if (camera != null) {
                focusManager.onFocusStarted();
                try {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean b, Camera c) {
                            if (b) {
                                focusManager.onFocusSucceeded();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Turning on prefers torch and falls back to flash-on mode; turning off happens only where
         * off mode is listed. Each change restarts the preview, and a camera with no flash modes
         * is left as it is.
         */
        void setFlash(boolean stateFlash) {
            if (camera != null) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters != null) {
                        List<String> flashModes = parameters.getSupportedFlashModes();
                        if (stateFlash) {
                            if (flashModes != null) {
                                if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    camera.setParameters(parameters);
                                    camera.startPreview();

                                } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                                    camera.setParameters(parameters);
                                    camera.startPreview();
                                }
                            } else Log.d(TAG, "Camera is null.");
                        } else if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            // Reached only when stateFlash is false and the camera supports off
                            // mode.
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(parameters);
                            camera.startPreview();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Picks the largest size whose pixel area fits within the target area; aspect ratio is not
     * compared. Example: sizes 4000x3000, 1920x1080 and 1280x720 with target 1080x1920 (2,073,600)
     * give 1920x1080.
     */
    private Camera.Size chooseBestPictureSize(List<Camera.Size> pictureSizes, int targetWidth, int targetHeight) {
        Camera.Size pictureSize = null;
        int area = 0;
        // If no size fits, the last listed size is returned; an empty list returns null, which
        // setUpCamera logs.
        if (pictureSizes.size() > 0) pictureSize = pictureSizes.get(pictureSizes.size() - 1);
        for (Camera.Size s : pictureSizes) {
            if (s.width * s.height <= targetWidth * targetHeight && s.width * s.height > area) {
                area = s.width * s.height;
                pictureSize = s;
            }
        }
        return pictureSize;
    }

    /**
     * Called both from the draw view and from onResume; the draw view's powered-on state decides
     * whether the flash goes on or off.
     */
    @Override
    public void onFlashButtonPressed() {
        if (interstitialManager != null && interstitialManager.isEnabled() && interstitialManager.isLoaded()) {
            interstitialManager.show();
        } else {
            hideInterstitial();
        }
        // Without a draw view the flash state is left unchanged.
        if (drawView != null) {
            if (drawView.isPoweredOn()) {
                focusManager.onFlashOn();
                if (cameraController != null)
                    cameraController.setFlash(true);
            } else {
                focusManager.onFlashOff();
                if (cameraController != null)
                    cameraController.setFlash(false);
            }
        }
    }

    /**
     * Marks the interstitial manager as hidden; onResume, the gallery path and the flash path call
     * it whenever no ad is being shown.
     */
    void hideInterstitial() {
        if (interstitialManager != null) {
            interstitialManager.setHidden(true);
        }
    }

    /**
     * The banner is destroyed before the activity's own teardown.
     */
    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    /**
     * exitOnBack is set true only in onBackPressed, so an interstitial shown from the gallery or
     * flash paths opens the gallery when it closes.
     */
    @Override
    public void onInterstitialClosed() {
        if(exitOnBack) {
            finish();
        } else openGallery();
    }

    /**
     * Passes each time value to the state machine, which is not null after onCreate.
     */
    @Override
    public void onTick(long time) {
        if (drawController != null) {
            drawController.onTimeUpdate(time);
        }
    }

    /**
     * A first install reads 0 and false.
     */
    void loadPreferences() {
        numEjecuciones = preferencias.getInt("numejecuciones", 0);
        evaluada = preferencias.getBoolean("evaluada", false);
        statusMessage = "N\u00ba Ejecuciones=" + numEjecuciones + ", Evaluada=" + evaluada;
        Log.d(TAG, statusMessage);
    }

    /**
     * commit writes synchronously, so the counter and evaluada are stored before onPause returns.
     */
    public void savePreferences() {
        SharedPreferences.Editor editor = preferencias.edit();
        statusMessage = "N\u00ba Ejecuciones=" + numEjecuciones + ", Evaluada=" + evaluada;
        Log.d(TAG, statusMessage);
        editor.putInt("numejecuciones", numEjecuciones);
        editor.putBoolean("evaluada", evaluada);
        editor.commit();
    }

    /**
     * Ads are told the activity is no longer in front before the capture pieces are stopped.
     */
    @Override
    protected void onPause() {
        if (interstitialManager!=null)
            interstitialManager.setResumed(false);
        if (pauseado)
            pauseado = false;
        // Stops the capture thread first, then pauses the banner, stops the focus manager and
        // releases the camera.
        if (running) {
            statusMessage = "ciclo Stop ...";
            Log.d(TAG, "ciclo Stop ...");
            stopCaptureThread();
            if (adView != null)
                adView.pause();
            focusManager.stop();
            cameraController.stopCamera();
        }
        // Runs whether or not the camera was running, so the counter from onCreate is saved even
        // when permission was denied.
        savePreferences();
        super.onPause();
    }

    /**
     * Each ocular sets a fixed zoom (5x to 45, 10x to 67, 20x to 95) and lets the state machine
     * update the ocular image; other view ids are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ocular5xImageView: {
                zoomController.setZoom(45);
                if (drawController != null) {
                    // Modify image of ocular with drawView
                    drawController.onOcularSelected(DrawView.Codes.OCULAR_5X);
                }
                break;
            }
            case R.id.ocular10xImageView: {
                zoomController.setZoom(67);
                if (drawController != null) {
                    // Modify image of ocular with drawView
                    drawController.onOcularSelected(DrawView.Codes.OCULAR_10X);
                }
                break;
            }
            case R.id.ocular20xImageView: {
                zoomController.setZoom(95);
                if (drawController != null) {
                    // Modify image of ocular with drawView
                    drawController.onOcularSelected(DrawView.Codes.OCULAR_20X);
                }
                break;
            }
        }
    }

    /**
     * Timing.PERIOD is passed as the thread's period; the flag is set true before start so the
     * thread begins in the running state.
     */
    void startCaptureThread() {
        statusMessage = "Iniciando hilo...";
        theThread = new CaptureThread(this, Timing.PERIOD, getApplicationContext());
        theThread.setRunning(true);
        theThread.start();
    }

    /**
     * Ocular buttons get this activity as listener here, but the shutter and gallery listeners are
     * attached later in setUpGalleryAndShutter.
     */
    void bindViews() {
        ocular5xImageView = findViewById(R.id.ocular5xImageView);
        ocular5xImageView.setOnClickListener(this);

        ocular10xImageView = findViewById(R.id.ocular10xImageView);
        ocular10xImageView.setOnClickListener(this);

        ocular20xImageView = findViewById(R.id.ocular20xImageView);
        ocular20xImageView.setOnClickListener(this);

        shutterButton = findViewById(R.id.shutterButton);
        galleryButton = findViewById(R.id.galleryButton);
        ((SeekBar) findViewById(R.id.zoomSeekBar)).setOnSeekBarChangeListener(this);
    }

    /**
     * Reverses listFiles' order in place by swapping ends inward. With 5 files, 0 and 4 swap, then
     * 1 and 3, and 2 stays. File.listFiles promises no particular order.
     */
    void reverseFileList() {

        if (picturesDir.isDirectory()) {
            arrayPictures = picturesDir.listFiles();
            int count = arrayPictures.length;
            File tempFile;
            for (int i = 0; i < count / 2; i++) {
                tempFile = arrayPictures[i];
                arrayPictures[i] = arrayPictures[count - 1 - i];
                arrayPictures[count - 1 - i] = tempFile;
            }
        }
    }

    /**
     * An unknown id is ignored.
     */
    public void showOcular(int ocularId) {
        View v = null;

        if (ocularId == DrawView.Codes.OCULAR_5X) {
            v = ocular5xImageView;
        } else if (ocularId == DrawView.Codes.OCULAR_10X) {
            v = ocular10xImageView;
        } else if (ocularId == DrawView.Codes.OCULAR_20X) {
            v = ocular20xImageView;
        }
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout, so the other oculars do
     * not move.
     */
    public void hideOcular(int ocularId) {
        View v = null;

        if (ocularId == DrawView.Codes.OCULAR_5X) {
            v = ocular5xImageView;
        } else if (ocularId == DrawView.Codes.OCULAR_10X) {
            v = ocular10xImageView;
        } else if (ocularId == DrawView.Codes.OCULAR_20X) {
            v = ocular20xImageView;
        }
        if (v != null) {
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The view intent carries only the image type and no data URI, so the choice of what to show
     * is left to the app that handles it.
     */
    public void openGallery() {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setType("image/*");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    //Handles seekbar updates.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The progress value is used as the zoom directly, on the same scale as the ocular presets
        // 45, 67 and 95. fromUser is not checked, so changes made in code apply too.
        if (zoomController != null) {
            zoomController.setZoom(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Plays the zoom animation on the tapped view as touch feedback.
     */
    private void animateView(View view) {
        Animation scaling = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom);
        view.startAnimation(scaling);
    }

    /**
     * capturing is cleared here and set back in onSaved, or by the shutter when this throws. Until
     * a save ends, the shutter and gallery buttons ignore taps and no second capture can start.
     */
    private void takePhoto() {

        // A second call while capturing is false returns at once without touching the camera.
        if (capturing == false)
            return;
        capturing = false;

        // Final so the picture and save callbacks can switch its render mode.
        final GLSurfaceView surface = findViewById(R.id.surfaceView);

        // Only the JPEG callback is supplied; shutter and raw callbacks are null.
        cameraController.camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Switches the GL surface to redraw only on request while the photo is decoded and
                // saved.
                surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                // Decodes the full JPEG bytes; the bitmap stays in the static field until onSaved
                // recycles it.
                lastBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Gives a 14-digit name down to the second, followed by .jpg.
                SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                final String timestamp = timeStampFormat.format(new Date());
                // The current draw view is handed to the saver as the overlay before each save.
                imageSaver.setOverlay(drawView);
                imageSaver.save(lastBitmap, "Microscope", timestamp + ".jpg", new ImageSaver.SaveCallback() {
                    // file saved callback; uri is null when the file could not be written
                    @Override
                    public void onSaved(Uri uri) {
                        try {
                            // Frees the bitmap's pixel memory before the reference is dropped.
                            lastBitmap.recycle();
                            lastBitmap = null;
                            // The Camera API stops the preview after takePicture, so it is
                            // restarted here.
                            camera.startPreview();
                            // return to our original render mode when we have finished saving
                            surface.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                            statusMessage = uri != null ? "Saved!" : "Not saved!";
                            Log.i(TAG, statusMessage);

                        } catch (Exception e) {

                        } finally {
                            capturing = true;
                        }
                    }
                });
            }
        });
    }

    /**
     * Called when the permissions request is finished.
     *
     * @param requestCode  The request code.
     * @param permissions  The permissions requested.
     * @param grantResults The grant resutls.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The codes match requestPermission: 1 is storage and 2 is camera. Both cases only log and
        // set statusMessage, and the camera starts on the next onResume, which checks the
        // permission again.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("value", "Permission Granted, Now you can use local drive .");
                } else {
                    Log.e("value", "Permission Denied, You cannot use local drive .");
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    statusMessage = "Permission Granted, Now you can use CAMERA .";
                    Log.e(TAG, "Permission Granted, Now you can use CAMERA .");
                } else {
                    statusMessage = "Permission Denied, You cannot use local CAMERA .";
                    Log.e(TAG, "Permission Denied, You cannot use local CAMERA .");
                }
                break;
            }
        }

    }
}
