// Stand-in for the AMap 3D map SDK type i (the engine GL thread in mapengine); a type only, no behaviour.
package com.autonavi.amap.mapcore.l;

public class i {
}
