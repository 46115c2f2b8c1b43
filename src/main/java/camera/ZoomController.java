package camera;

import render.Renderer;

/**
 * Turns the 0 to 100 scale of the seek bar and the ocular buttons into the renderer's
 * magnification, from 1x at 0 to MAX_MAGNIFICATION at 100.
 */
public class ZoomController {
    public static final float MAX_MAGNIFICATION = 4.0f;
    private final Renderer renderer;

    public ZoomController(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setZoom(int zoom) {
        renderer.setZoom(1.0f + (MAX_MAGNIFICATION - 1.0f) * zoom / 100.0f);
    }
}
