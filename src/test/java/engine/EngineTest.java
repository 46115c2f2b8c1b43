/*
 * Host-side unit tests with native graphics for ImageLoader's caching, PanelRenderer's frame
 * cycle, KnobRenderer's two looks and the rounding in Timing.interval.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void imagesAreLoadedOnceAndTheBackgroundPerSize() {
        // A zero size gives null rather than a bitmap.
        assertNull(ImageLoader.loadBackground(context, 0, 0));
        Bitmap background = ImageLoader.loadBackground(context, 360, 480);
        // The same size returns the cached bitmap, and a new size builds a different one scaled to
        // that width.
        assertSame(background, ImageLoader.loadBackground(context, 360, 480));
        Bitmap resized = ImageLoader.loadBackground(context, 720, 960);
        assertEquals(720, resized.getWidth());
        assertNotSame(background, resized);
        assertSame(ImageLoader.loadIdleScope(context), ImageLoader.loadIdleScope(context));
        assertSame(ImageLoader.loadPoweredImage(context), ImageLoader.loadPoweredImage(context));
    }

    @Test
    public void panelShowsAFramePerFrameTimeInALoopFromTheLastTouch() {
        PanelRenderer panel = new PanelRenderer();
        panel.init(context, 240, 540, 100, 4);
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        int[] colors = new int[5];
        for (int frame = 0; frame < 5; frame++) {
            // Updates at 5050, 5150, 5250, 5350 and 5450 fall 100 ms apart; neighbouring colours
            // differ, and the fifth matches the first, so the cycle repeats after four steps.
            panel.update(5000 + frame * 100 + 50);
            panel.draw(new Canvas(bitmap), 0, 0, 10, 10);
            colors[frame] = bitmap.getPixel(5, 5);
        }
        assertNotEquals(colors[0], colors[1]);
        assertNotEquals(colors[1], colors[2]);
        assertEquals(colors[0], colors[4]);
        // After onTouch, the update at 9999 draws the same colour as the first frame.
        panel.onTouch();
        panel.update(9999);
        panel.draw(new Canvas(bitmap), 0, 0, 10, 10);
        assertEquals(colors[0], bitmap.getPixel(5, 5));
    }

    @Test
    public void knobShowsOnAndOffApart() {
        KnobRenderer knob = new KnobRenderer();
        knob.init(context, 71, 153);
        Bitmap bitmap = Bitmap.createBitmap(71, 153, Bitmap.Config.ARGB_8888);
        knob.draw(new Canvas(bitmap), 0, 0, 71, 153);
        int off = bitmap.getPixel(35, 76);
        knob.update(true);
        knob.draw(new Canvas(bitmap), 0, 0, 71, 153);
        // The centre pixel differs between the off and on looks.
        assertNotEquals(off, bitmap.getPixel(35, 76));
    }

    @Test
    public void intervalCountsClockTicksAndIsNeverZero() {
        // 1000 ms gives 50 ticks, and 5 ms still gives 1 tick.
        assertEquals(50, Timing.interval(1000));
        assertEquals(1, Timing.interval(5));
    }
}
