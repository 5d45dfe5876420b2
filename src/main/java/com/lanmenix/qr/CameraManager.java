package com.lanmenix.qr;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Opens the camera, starts and stops the preview, and hands single preview frames to the decode thread.
 */
public final class CameraManager implements Camera.PreviewCallback {
    private final Context context;
    private OpenCamera camera;
    private Rect framingRect;
    private boolean previewing;
    private int previewWidth;
    private int previewHeight;
    private Handler previewHandler;
    private int previewMessage;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = OpenCameraInterface.open();
            if (camera == null) {
                throw new IOException("Camera.open() failed to return object from driver");
            }
        }
        Camera theCamera = camera.getCamera();
        theCamera.setDisplayOrientation(displayOrientation());
        theCamera.setPreviewDisplay(holder);
        Camera.Size size = theCamera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    // Closes the camera; does nothing when it is not open
    public synchronized void closeDriver() {
        if (camera != null) {
            camera.getCamera().release();
            camera = null;
            framingRect = null;
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.getCamera().startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.getCamera().setOneShotPreviewCallback(null);
            camera.getCamera().stopPreview();
            previewHandler = null;
            previewing = false;
        }
    }

    /**
     * Takes the next preview frame and sends it to handler with what = message, arg1/arg2 = width/height,
     * obj = the YUV data; one frame per request.
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = message;
            camera.getCamera().setOneShotPreviewCallback(this);
        }
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (previewHandler != null) {
            previewHandler.obtainMessage(previewMessage, previewWidth, previewHeight, data).sendToTarget();
            previewHandler = null;
        }
    }

    /**
     * The viewfinder: a square centred on the screen, 5/8 of the screen's short side; null when the camera is not open.
     */
    public synchronized Rect getFramingRect() {
        if (camera == null) {
            return null;
        }
        if (framingRect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
            int left = (metrics.widthPixels - side) / 2;
            int top = (metrics.heightPixels - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    // The rotation the preview needs, from the screen's rotation and the camera's mounting angle
    private int displayOrientation() {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (manager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (camera.getFacing() == CameraFacing.FRONT) {
            return (360 - (camera.getOrientation() + degrees) % 360) % 360;
        }
        return (camera.getOrientation() - degrees + 360) % 360;
    }
}
