// Stand-in for the AMap 3D map SDK type d0 (a marker position in mapengine); a type only, no behaviour.
package com.amap.api.maps.model;

public class d0 {
}
