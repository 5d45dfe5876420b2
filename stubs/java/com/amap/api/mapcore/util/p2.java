// Stand-in for the AMap 3D map SDK type p2 (the EGL config chooser of GLSurfaceHost in mapengine); a type only, no behaviour.
package com.amap.api.mapcore.util;

public interface p2 {
}
