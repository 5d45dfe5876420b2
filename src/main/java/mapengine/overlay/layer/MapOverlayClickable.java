/*
 * Extends l with isTappable, and is extended by the circle, group, label, line, marker layer and
 * point checker interfaces.
 */
package mapengine.overlay.layer;

import com.autonavi.amap.mapcore.l.l;

public interface MapOverlayClickable extends l {
    boolean isTappable();
}
