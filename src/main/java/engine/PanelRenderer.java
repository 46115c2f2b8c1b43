package engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.cyredor.microscope.R;

/**
 * The panel's animation: a horizontal strip of frames of one size, each shown for frameTime
 * milliseconds, in a loop. A touch starts the loop again from its first frame.
 */
public class PanelRenderer {
    Bitmap strip;
    int frameWidth, frameHeight;
    long frameTime;
    int frameCount;
    int frame;
    long startTime = -1;
    private final Rect source = new Rect();
    private final Rect target = new Rect();

    public void init(Context context, int frameWidth, int frameHeight, long frameTime, int frameCount) {
        strip = BitmapFactory.decodeResource(context.getResources(), R.drawable.panel_frames);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frameTime = frameTime;
        this.frameCount = frameCount;
    }

    public synchronized void update(long time) {
        if (startTime < 0) {
            startTime = time;
        }
        frame = (int) (((time - startTime) / frameTime) % frameCount);
    }

    public synchronized void onTouch() {
        startTime = -1;
        frame = 0;
    }

    public synchronized void draw(Canvas canvas, int left, int top, int right, int bottom) {
        source.set(frame * frameWidth, 0, (frame + 1) * frameWidth, frameHeight);
        target.set(left, top, right, bottom);
        canvas.drawBitmap(strip, source, target, null);
    }
}
