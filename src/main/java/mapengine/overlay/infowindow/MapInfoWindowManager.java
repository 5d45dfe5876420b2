/*
 * Declares info window control: showing and hiding, attaching a MapMarkerBase, setting an adapter
 * manager, and handling a touch event with a boolean result.
 */
package mapengine.overlay.infowindow;

import android.view.MotionEvent;

import com.amap.api.mapcore.util.r;
import mapengine.overlay.MapMarkerBase;

public interface MapInfoWindowManager {
    void showInfoWindow();
    void hideInfoWindow();
    
    void attachMarker(MapMarkerBase mapMarker);
    void setInfoWindowAdapterManager(r infoWinmanager);
    boolean onTouchEvent(MotionEvent motionEvent);
}
