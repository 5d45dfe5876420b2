/*
 * Adds no members to q; it only gives q a type in this package.
 */
package mapengine.overlay;

import com.autonavi.amap.mapcore.l.q;

public interface MapOverlayLayer extends q {
}
