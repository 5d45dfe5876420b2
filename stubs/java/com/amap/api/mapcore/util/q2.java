// Stand-in for the AMap 3D map SDK type q2 (the EGL context factory of GLSurfaceHost in mapengine); a type only, no behaviour.
package com.amap.api.mapcore.util;

public interface q2 {
}
