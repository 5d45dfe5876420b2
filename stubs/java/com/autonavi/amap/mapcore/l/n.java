// Stand-in for the AMap 3D map SDK type n (the engine group type in mapengine); a type only, no behaviour.
package com.autonavi.amap.mapcore.l;

public interface n {
}
