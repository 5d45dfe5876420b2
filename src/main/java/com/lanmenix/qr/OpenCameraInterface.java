package com.lanmenix.qr;

import android.hardware.Camera;

final class OpenCameraInterface {
    private OpenCameraInterface() {
    }

    /**
     * Opens a rear-facing camera with {@link Camera#open(int)}, if one exists, or opens camera 0.
     *
     * @return handle to {@link OpenCamera} that was opened, or null if no camera could be opened
     */
    static OpenCamera open() {
        // With no cameras there is nothing to open, so null is returned before any index lookup.
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0) {
            return null;
        }

        int index = 0;
        Camera.CameraInfo cameraInfo = null;
        // Stops at the first camera whose facing maps to BACK; if none does, index ends equal to
        // numCameras and the else branch runs.
        while (index < numCameras) {
            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(index, cameraInfo);
            CameraFacing reportedFacing = CameraFacing.values()[cameraInfo.facing];
            if (reportedFacing == CameraFacing.BACK) {
                break;
            }
            index++;
        }

        Camera camera;
        if (index < numCameras) {
            camera = Camera.open(index);
        } else {
            camera = Camera.open(0);
            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, cameraInfo);
        }

        if (camera == null || cameraInfo == null) {
            return null;
        }

        return new OpenCamera(index, camera, CameraFacing.values()[cameraInfo.facing],
                cameraInfo.orientation);
    }
}
