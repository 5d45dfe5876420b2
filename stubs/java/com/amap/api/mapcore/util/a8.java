// Stand-in for the AMap 3D map SDK type a8 (the map projection in mapengine); a type only, no behaviour.
package com.amap.api.mapcore.util;

public class a8 {
}
