// Stand-in for the AMap 3D map SDK type r (the info window adapter manager in mapengine); a type only, no behaviour.
package com.amap.api.mapcore.util;

public class r {
}
