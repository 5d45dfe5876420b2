/*
 * Joins c with MapOverlayClickable and adds no members of its own.
 */
package mapengine.overlay.layer;

public interface MapOverlayLine extends com.autonavi.amap.mapcore.l.c, MapOverlayClickable {
}
