package engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyredor.microscope.R;

/**
 * The microscope's bitmaps, each decoded once and kept. The background is scaled to the view and
 * decoded again only when the size changes.
 */
public class ImageLoader {
    private static Bitmap background;
    private static Bitmap idleScope;
    private static Bitmap poweredImage;

    /**
     * Null until the view has a size.
     */
    public static synchronized Bitmap loadBackground(Context context, int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (background == null || background.getWidth() != width || background.getHeight() != height) {
            Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.scope_background);
            background = Bitmap.createScaledBitmap(source, width, height, true);
        }
        return background;
    }

    public static synchronized Bitmap loadIdleScope(Context context) {
        if (idleScope == null) {
            idleScope = BitmapFactory.decodeResource(context.getResources(), R.drawable.scope_idle);
        }
        return idleScope;
    }

    public static synchronized Bitmap loadPoweredImage(Context context) {
        if (poweredImage == null) {
            poweredImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.scope_powered);
        }
        return poweredImage;
    }
}
