// Stand-in for the AMap 3D map SDK type a_2 (the engine interface MapEngineHost extends in mapengine); a type only, no behaviour.
package com.autonavi.amap.mapcore.l;

public interface a_2 {
}
