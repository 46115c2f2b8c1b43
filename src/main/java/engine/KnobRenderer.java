/*
 * Draws one of two knob frames, cut from a single strip bitmap and chosen by the flag that update
 * last set; init must run before draw.
 */
package engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.cyredor.microscope.R;

/**
 * The light knob: a strip of two frames of the given size, off then on.
 */
public class KnobRenderer {
    Bitmap strip;
    int frameWidth, frameHeight;
    /**
     * Volatile, so a value set by update on one thread is seen by draw on another.
     */
    volatile boolean on;

    public void init(Context context, int frameWidth, int frameHeight) {
        strip = BitmapFactory.decodeResource(context.getResources(), R.drawable.knob);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void update(boolean poweredOn) {
        on = poweredOn;
    }

    public void draw(Canvas canvas, int left, int top, int right, int bottom) {
        // The on frame sits one frame width into the strip: with 60-pixel frames the source is x
        // 60 to 120, and off is 0 to 60.
        int x = on ? frameWidth : 0;
        canvas.drawBitmap(strip, new Rect(x, 0, x + frameWidth, frameHeight), new Rect(left, top, right, bottom), null);
    }
}
