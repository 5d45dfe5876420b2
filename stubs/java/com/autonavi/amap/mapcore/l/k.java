// Stand-in for the AMap 3D map SDK type k (the engine marker layer type in mapengine); a type only, no behaviour.
package com.autonavi.amap.mapcore.l;

public interface k {
}
