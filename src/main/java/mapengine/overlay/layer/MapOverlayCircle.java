/*
 * Combines the inherited d interface with MapOverlayClickable and adds no members.
 */
package mapengine.overlay.layer;

public interface MapOverlayCircle extends com.autonavi.amap.mapcore.l.d, MapOverlayClickable {
}
