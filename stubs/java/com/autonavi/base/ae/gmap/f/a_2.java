// Stand-in for the AMap 3D map SDK type a_2 (the map delegate in mapengine); a type only, no behaviour.
package com.autonavi.base.ae.gmap.f;

public interface a_2 {
}
