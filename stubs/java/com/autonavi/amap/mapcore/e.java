// Stand-in for the AMap 3D map SDK type e (camera parameters and positions in mapengine); a type only, no behaviour.
package com.autonavi.amap.mapcore;

public class e {
}
