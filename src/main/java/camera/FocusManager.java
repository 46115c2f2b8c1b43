package camera;

import android.os.Handler;
import android.os.Looper;

/**
 * Asks for autofocus every INTERVAL milliseconds while started and not paused, and never while
 * a focus is in flight. A change of light and a taken picture ask for a fresh focus at once;
 * pressing the gallery button puts the next timed focus off by a whole interval.
 */
public class FocusManager {
    public static final long INTERVAL = 3000;
    private final CameraCallbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean started;
    private volatile boolean paused;
    private volatile boolean focusing;
    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            if (!paused && !focusing) {
                callbacks.onFocusRequested();
            }
            handler.postDelayed(this, INTERVAL);
        }
    };

    public FocusManager(CameraCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void start() {
        started = true;
        focusing = false;
        restartTimer();
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(timer);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void onFocusStarted() {
        focusing = true;
    }

    public void onFocusSucceeded() {
        focusing = false;
    }

    public void onFlashOn() {
        refocus();
    }

    public void onFlashOff() {
        refocus();
    }

    public void onGalleryPressed() {
        if (started) {
            restartTimer();
        }
    }

    public void onPictureTaken() {
        refocus();
    }

    private void restartTimer() {
        handler.removeCallbacks(timer);
        handler.postDelayed(timer, INTERVAL);
    }

    private void refocus() {
        if (started) {
            focusing = false;
            callbacks.onFocusRequested();
        }
    }
}
