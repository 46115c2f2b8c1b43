package camera;

/**
 * What the camera screen hears from CaptureThread and FocusManager.
 */
public interface CameraCallbacks {
    /**
     * Called on the clock's thread once a period; time is the wall-clock time in milliseconds.
     */
    void onTick(long time);

    /**
     * Called on the main thread when the camera should autofocus.
     */
    void onFocusRequested();

    void onCameraError();
}
