/*
 * Decodes the three ocular bitmaps once in init, then draws the one whose index update last set,
 * stretched into the given rectangle.
 */
package engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.cyredor.microscope.R;

/**
 * Draws the ocular being moved, by its index: 0 is 5x, 1 is 10x, 2 is 20x.
 */
public class OcularRenderer {
    Bitmap[] oculars;
    /**
     * Volatile, so an index set by update is seen by draw on another thread; it must stay within 0
     * to 2.
     */
    volatile int index;

    public void init(Context context) {
        int[] ids = {R.drawable.ocular_5x, R.drawable.ocular_10x, R.drawable.ocular_20x};
        oculars = new Bitmap[ids.length];
        for (int i = 0; i < ids.length; i++) {
            oculars[i] = BitmapFactory.decodeResource(context.getResources(), ids[i]);
        }
    }

    public void update(long time, int ocularIndex) {
        index = ocularIndex;
    }

    public void draw(Canvas canvas, int left, int top, int right, int bottom) {
        // A null source rectangle draws the whole bitmap, scaled to the target.
        canvas.drawBitmap(oculars[index], null, new Rect(left, top, right, bottom), null);
    }
}
