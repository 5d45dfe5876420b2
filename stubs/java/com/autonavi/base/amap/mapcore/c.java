// Stand-in for the AMap 3D map SDK type c (the info window parameters in mapengine); a type only, no behaviour.
package com.autonavi.base.amap.mapcore;

public class c {
}
