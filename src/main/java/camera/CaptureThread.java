package camera;

import android.content.Context;

/**
 * The clock: while running, it calls onTick with the current time once every period
 * milliseconds. It ends when setRunning(false) is seen.
 */
public class CaptureThread extends Thread {
    private final CameraCallbacks callbacks;
    private final long period;
    private volatile boolean running;

    public CaptureThread(CameraCallbacks callbacks, long period, Context context) {
        super("CaptureThread");
        this.callbacks = callbacks;
        this.period = period;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        while (running) {
            callbacks.onTick(System.currentTimeMillis());
            try {
                sleep(period);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
