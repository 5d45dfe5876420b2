// Stand-in for the AMap 3D map SDK type a_2 (a renderable in mapengine); a type only, no behaviour.
package com.autonavi.base.ae.gmap.c;

public interface a_2 {
}
