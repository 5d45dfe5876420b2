/*
 * Extends p with setters for the toggled state and for whether toggling is enabled.
 */
package mapengine.overlay.layer;

import com.autonavi.amap.mapcore.l.p;

public interface MapOverlayToggle extends p {
    void setToggled(boolean toggled);
    void setToggleEnabled(boolean isEnable);
}
