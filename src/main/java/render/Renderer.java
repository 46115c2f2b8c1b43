/*
 * Renders each picture on a Canvas: a centre crop sized by the zoom is drawn at full picture size,
 * shifted onto the lens, and the background is drawn over it. setPreviewFrame hands each result to
 * the GL thread under the object's lock, and the GL thread uploads it to one texture only when it
 * changed. init must run first, since it makes the paint and the vertex buffer.
 */
package render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders a picture as the microscope shows it: its centre magnified by the zoom under the lens,
 * with the background mask over it. The GL part only puts the last rendered preview frame on the view, as
 * one textured quad.
 */
public class Renderer implements RenderSource {
    private static final String VERTEX_SHADER = "attribute vec4 aPosition; attribute vec2 aTexCoord;"
            + " varying vec2 vTexCoord; void main() { gl_Position = aPosition; vTexCoord = aTexCoord; }";
    private static final String FRAGMENT_SHADER = "precision mediump float; uniform sampler2D uTexture;"
            + " varying vec2 vTexCoord; void main() { gl_FragColor = texture2D(uTexture, vTexCoord); }";
    public static final float LENS_X = 0.4925926f;
    public static final float LENS_Y = 0.26354167f;
    /**
     * x, y, s, t for each corner of a triangle strip; t runs down, as the rows of a bitmap.
     */
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};
    /**
     * Volatile, so a zoom set on one thread is seen by the next render on another.
     */
    private volatile float zoom = 1.0f;
    private Bitmap background;
    private Paint paint;
    private Bitmap frame;
    /**
     * True while frame holds a bitmap not yet uploaded; frame and this flag are touched only under
     * the object's lock.
     */
    private boolean frameChanged;
    private FloatBuffer quad;
    private int program;

    public void init() {
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Four bytes per float, in a direct native-order buffer as GL reads it; put leaves the
        // position at the end, so onDrawFrame sets it before each use.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD);
    }

    public void setBackground(Bitmap background) {
        this.background = background;
    }

    /**
     * Magnification of the picture's centre; 1 shows the whole picture.
     */
    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * The picture's centre, magnified, lands on the lens, whose centre lies where DrawView and
     * the mask have it: LENS_X and LENS_Y of the width and height.
     */
    @Override
    public Bitmap render(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        // At zoom 2 an 800 x 600 picture gives a 400 x 300 crop, source 200 to 600 by 150 to 450;
        // at zoom 1 the crop is the whole picture.
        int cropWidth = (int) (width / zoom);
        int cropHeight = (int) (height / zoom);
        Rect source = new Rect((width - cropWidth) / 2, (height - cropHeight) / 2,
                (width + cropWidth) / 2, (height + cropHeight) / 2);
        // For width 1000, left is 492 − 500 = −8, so the target runs −8 to 992 and its centre
        // falls on the lens at 492; what lies outside the bitmap is clipped.
        int left = (int) (width * LENS_X) - width / 2;
        int top = (int) (height * LENS_Y) - height / 2;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(picture, source, new Rect(left, top, left + width, top + height), paint);
        // Drawn last and stretched to the picture's size, so the mask covers the picture.
        if (background != null) {
            canvas.drawBitmap(background, null, new Rect(0, 0, width, height), paint);
        }
        return result;
    }

    @Override
    public void setPreviewFrame(Bitmap preview) {
        // Rendering happens outside the lock, so onDrawFrame waits only for the swap of the
        // reference.
        Bitmap rendered = render(preview);
        synchronized (this) {
            frame = rendered;
            frameChanged = true;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        synchronized (this) {
            // A new surface brings a new GL context with an empty texture, so a frame kept from
            // before is marked for upload again.
            frameChanged = frame != null;
        }
    }

    private static int loadShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Cleared first, so the view stays blank until the first frame arrives.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (this) {
            if (frame == null) {
                return;
            }
            if (frameChanged) {
                // Uploads into the texture bound in onSurfaceCreated; an unchanged frame is drawn
                // from the texture as it stands.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frame, 0);
                frameChanged = false;
            }
        }
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // Each vertex is 16 bytes, four floats: the position starts at float 0 and the texture
        // coordinates at float 2.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
