// Stand-in for the AMap 3D map SDK type b_2 (a map listener in mapengine); a type only, no behaviour.
package com.autonavi.amap.mapcore;

public interface b_2 {
}
