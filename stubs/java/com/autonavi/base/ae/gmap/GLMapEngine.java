// Stand-in for the AMap 3D map SDK type GLMapEngine (the map engine in mapengine); a type only, no behaviour.
package com.autonavi.base.ae.gmap;

public class GLMapEngine {
}
