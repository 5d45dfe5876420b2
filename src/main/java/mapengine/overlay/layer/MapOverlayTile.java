/*
 * Joins h with MapOverlayBounded, so tiles carry bounds and the bounds checks.
 */
package mapengine.overlay.layer;

public interface MapOverlayTile extends com.autonavi.amap.mapcore.l.h, MapOverlayBounded {
}
