// Stand-in for the AMap 3D map SDK type b_2 (the engine label type in mapengine); a type only, no behaviour.
package com.autonavi.amap.mapcore.l;

public interface b_2 {
}
