// Stand-in for the AMap 3D map SDK type m (the engine bounded overlay type in mapengine); a type only, no behaviour.
package com.autonavi.amap.mapcore.l;

public interface m {
}
