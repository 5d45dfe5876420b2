/*
 * Joins o with MapOverlayClickable and adds a check of whether a d0 point is contained.
 */
package mapengine.overlay.layer;

import com.amap.api.maps.model.d0;
import com.autonavi.amap.mapcore.l.o;

public interface MapOverlayPointChecker extends o, MapOverlayClickable {
    boolean containsPoint(d0 point);
}
