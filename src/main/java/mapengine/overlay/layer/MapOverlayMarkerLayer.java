/*
 * Joins k with MapOverlayClickable without adding any members of its own.
 */
package mapengine.overlay.layer;

import com.autonavi.amap.mapcore.l.k;

public interface MapOverlayMarkerLayer extends k, MapOverlayClickable {
}
