/*
 * Joins b_2 with MapOverlayClickable; it declares no further members.
 */
package mapengine.overlay.layer;

public interface MapOverlayLabel extends com.autonavi.amap.mapcore.l.b_2, MapOverlayClickable {
}
