// Stand-in for the AMap 3D map SDK type a_2 (an engine listener in mapengine); a type only, no behaviour.
package com.autonavi.base.amap.mapcore.j;

public interface a_2 {
}
