// Stand-in for the AMap 3D map SDK type e (the map config in mapengine); a type only, no behaviour.
package com.autonavi.base.amap.mapcore;

public class e {
}
