package com.cyredor.microscope.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import render.RenderSource;

/**
 * Feeds the camera's preview frames to the RenderSource, and saves photos rendered the same way
 * with the overlay drawn over them.
 */
public class ImageSaver {
    private static final String TAG = "ImageSaver";
    private final Activity activity;
    private final RenderSource renderSource;
    private View overlay;
    private int rotation;
    private boolean flipHorizontal;
    private boolean flipVertical;

    public interface SaveCallback {
        void onSaved(Uri uri);
    }

    public ImageSaver(Activity activity, RenderSource renderSource) {
        this.activity = activity;
        this.renderSource = renderSource;
    }

    public void setSurfaceView(GLSurfaceView surfaceView) {
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(renderSource);
    }

    /**
     * Frames and photos are mirrored as the flags say, then turned by rotation degrees, as
     * Camera.setDisplayOrientation turns a front camera's mirrored preview.
     */
    public void setCamera(Camera camera, int rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        final Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                renderSource.setPreviewFrame(orient(decodeNv21(data, size.width, size.height)));
            }
        });
        try {
            // The preview needs a target; what is shown comes from the preview callback.
            camera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            Log.e(TAG, "setPreviewTexture", e);
        }
        camera.startPreview();
    }

    /**
     * The camera's NV21 preview frame as a bitmap: a full-size luma plane, then one V, U pair for
     * each 2 x 2 block, turned into RGB by the BT.601 rule.
     */
    static Bitmap decodeNv21(byte[] data, int width, int height) {
        int[] colors = new int[width * height];
        for (int row = 0; row < height; row++) {
            int chroma = width * height + (row / 2) * width;
            for (int column = 0; column < width; column++) {
                float y = 1.164f * Math.max(0, (data[row * width + column] & 0xff) - 16);
                int v = (data[chroma + (column & ~1)] & 0xff) - 128;
                int u = (data[chroma + (column & ~1) + 1] & 0xff) - 128;
                colors[row * width + column] = Color.rgb(clamp(y + 1.596f * v),
                        clamp(y - 0.813f * v - 0.391f * u), clamp(y + 2.018f * u));
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, (int) value));
    }

    public void setOverlay(View overlay) {
        this.overlay = overlay;
    }

    Bitmap orient(Bitmap picture) {
        Matrix matrix = new Matrix();
        matrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
    }

    /**
     * Draws the overlay here, on the calling UI thread; renders and writes
     * Pictures/folder/fileName on a worker thread, then calls back on the UI thread, with a null
     * uri when the file could not be written.
     */
    public void save(final Bitmap picture, final String folder, final String fileName, final SaveCallback callback) {
        final Bitmap overlayBitmap;
        if (overlay != null && overlay.getWidth() > 0 && overlay.getHeight() > 0) {
            overlayBitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
            overlay.draw(new Canvas(overlayBitmap));
        } else {
            overlayBitmap = null;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap photo = renderSource.render(orient(picture));
                if (overlayBitmap != null) {
                    new Canvas(photo).drawBitmap(overlayBitmap, null, new Rect(0, 0, photo.getWidth(), photo.getHeight()), null);
                }
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
                dir.mkdirs();
                final File file = new File(dir, fileName);
                boolean written;
                try (FileOutputStream out = new FileOutputStream(file)) {
                    written = photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    Log.e(TAG, "save " + file, e);
                    written = false;
                }
                if (written) {
                    MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
                }
                final Uri uri = written ? Uri.fromFile(file) : null;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSaved(uri);
                    }
                });
            }
        }, "ImageSaver").start();
    }
}
