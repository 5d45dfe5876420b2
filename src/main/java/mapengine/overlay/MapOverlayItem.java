/*
 * Declares what an overlay item exposes. This covers a visibility setter, draggable and clickable
 * flags, two position getters, bounds, info window state and parameters, two z-index getters and
 * icon size.
 */
package mapengine.overlay;

import android.graphics.Rect;

import com.amap.api.maps.model.d0;

public interface MapOverlayItem {
    void setVisible(boolean visible);
    boolean isDraggable();
    boolean isClickable();
    com.autonavi.amap.mapcore.e getLatLng();
    d0 getPosition2();
    Rect getBounds();
    boolean isInfoWindowShown();
    com.autonavi.base.amap.mapcore.c getInfoWindowParams();
    int getZIndexValue();
    int getZIndex();
    int getIconWidth();
    int getIconHeight();
}
