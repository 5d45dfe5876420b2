/*
 * Declares the calls a map engine controller accepts. These cover moving to a longitude and
 * latitude, rotation, tilt, zoom, pivot, zoom bounds, a callback, a renderer getter, starting
 * rendering and release.
 */
package mapengine.bridge;

import android.graphics.Point;

import com.autonavi.amap.mapcore.d;
import com.autonavi.amap.mapcore.e;

public interface MapEngineController {
    void setCallback(e callback);
    void moveTo(double longitude, double latitude);
    d getRenderer();
    void startRendering();

    void setRotation(float rotation);
    float getRotation();
    void setTilt(float tilt);
    void setZoom(float zoom);
    void setPivot(int x, int y, Point point);

    void release();
    float getMinZoom();
    float getMaxZoom();
}
