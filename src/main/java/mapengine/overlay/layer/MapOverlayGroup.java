/*
 * Joins n with MapOverlayClickable, declaring no further members of its own.
 */
package mapengine.overlay.layer;

import com.autonavi.amap.mapcore.l.n;

public interface MapOverlayGroup extends n, MapOverlayClickable {
}
