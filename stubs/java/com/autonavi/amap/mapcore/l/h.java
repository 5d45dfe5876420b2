// Stand-in for the AMap 3D map SDK type h (the engine tile type in mapengine); a type only, no behaviour.
package com.autonavi.amap.mapcore.l;

public interface h {
}
