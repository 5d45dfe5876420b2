// Stand-in for the AMap 3D map SDK type a_3 (the camera state passed to MapEngineFactory.applyCamera in mapengine); a type only, no behaviour.
package com.amap.api.maps.a_2;

public class a_3 {
}
