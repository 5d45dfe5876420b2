// Stand-in for the AMap 3D map SDK type p (the engine toggle type in mapengine); a type only, no behaviour.
package com.autonavi.amap.mapcore.l;

public interface p {
}
