// Stand-in for the AMap 3D map SDK type GLMapState (the map state in mapengine); a type only, no behaviour.
package com.autonavi.base.ae.gmap;

public class GLMapState {
}
