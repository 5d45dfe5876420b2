/*
 * Abstract marker base that adds id, position, title, snippet and visibility getters to
 * MapOverlayItem. isInfoWindowEnabled returns false unless a subclass overrides it.
 */
package mapengine.overlay;

import com.amap.api.maps.model.d0;

public abstract class MapMarkerBase implements MapOverlayItem {
    public abstract String getId();
    public abstract d0 getPosition();
    public abstract String getTitle();
    public abstract String getSnippet();
    public abstract boolean isVisible();

    public boolean isInfoWindowEnabled() {
        return false;
    }
}
