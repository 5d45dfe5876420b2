/*
 * Extends m with a bounds Rect, a bounds visibility switch and a bounds validity check.
 */
package mapengine.overlay.layer;

import android.graphics.Rect;

import com.autonavi.amap.mapcore.l.m;

public interface MapOverlayBounded extends m {
    void setBoundsVisible(boolean visible);

    Rect getBounds();
    boolean isBoundsValid();
}
