package com.lanmenix.qr;

/**
 * Which way a camera faces, in the order of Camera.CameraInfo.facing (0 back, 1 front).
 */
public enum CameraFacing {
    BACK,
    FRONT
}
