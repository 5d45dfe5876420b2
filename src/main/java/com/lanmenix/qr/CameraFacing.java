package com.lanmenix.qr;

/**
 * 摄像头朝向，顺序与 Camera.CameraInfo.facing 的取值一致（0 后置，1 前置）。
 */
public enum CameraFacing {
    BACK,
    FRONT
}
