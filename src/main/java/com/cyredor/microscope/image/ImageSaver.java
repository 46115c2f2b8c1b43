package com.cyredor.microscope.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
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
     * Frames and photos are turned by rotation degrees, then mirrored as the flags say.
     */
    public void setCamera(Camera camera, int rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        final Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                image.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, jpeg);
                Bitmap frame = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
                if (frame != null) {
                    renderSource.setPreviewFrame(orient(frame));
                }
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

    public void setOverlay(View overlay) {
        this.overlay = overlay;
    }

    Bitmap orient(Bitmap picture) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        matrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
        return Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
    }

    /**
     * Draws the overlay here, on the calling UI thread; renders and writes
     * Pictures/folder/fileName on a worker thread, then calls back on the UI thread.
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
                try (FileOutputStream out = new FileOutputStream(file)) {
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    Log.e(TAG, "save " + file, e);
                    return;
                }
                MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSaved(Uri.fromFile(file));
                    }
                });
            }
        }, "ImageSaver").start();
    }
}
