package camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyredor.microscope.R;

/**
 * Loads the microscope mask laid over the picture: dark around the clear lens circle.
 */
public class BitmapLoader {
    public static Bitmap loadBackground(Activity activity) {
        return BitmapFactory.decodeResource(activity.getResources(), R.drawable.microscope_mask);
    }
}
