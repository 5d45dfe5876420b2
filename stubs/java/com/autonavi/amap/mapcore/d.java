// Stand-in for the AMap 3D map SDK type d (a move listener and the controller's renderer in mapengine); a type only, no behaviour.
package com.autonavi.amap.mapcore;

public interface d {
}
