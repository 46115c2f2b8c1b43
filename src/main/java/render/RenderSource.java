package render;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

/**
 * Renders pictures as the microscope shows them, so that a saved photo looks as the preview did.
 * As a GLSurfaceView renderer it shows the last preview frame.
 */
public interface RenderSource extends GLSurfaceView.Renderer {
    /**
     * Returns a new bitmap of the picture's size with the rendered picture.
     */
    Bitmap render(Bitmap picture);

    /**
     * Renders an upright preview frame and keeps it for the view.
     */
    void setPreviewFrame(Bitmap frame);
}
