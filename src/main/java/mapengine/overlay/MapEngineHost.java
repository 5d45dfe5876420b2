/*
 * Declares the contract for a host that owns the map engine and its view. It covers lifecycle
 * calls, switches for rendering, overlays, animation and gestures, layers, traffic, indoor and
 * custom style settings, and map listeners. It also covers display and map sizing, camera moves,
 * touch routing, and getters for the engine, its state, projection, configuration and settings.
 * Because it extends a_2, an implementer must satisfy both interfaces.
 */
package mapengine.overlay;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.mapcore.util.a8;
import com.autonavi.amap.mapcore.l.i;
import com.autonavi.base.ae.gmap.GLMapEngine;
import com.autonavi.base.ae.gmap.GLMapState;

public interface MapEngineHost extends com.autonavi.amap.mapcore.l.a_2 {
    View getMapView();
    Context getContext();
    void onDestroy();
    void onResume();
    
    void setLogoVisible(boolean visible);


    void setRenderEnabled(boolean enable);
    int getMapState();
    void setOverlayEnabled(boolean enable);
    void setAnimationEnabled(boolean enable);
    void setGestureEnabled(boolean enableConfig, boolean enableUser);
    void setEngineListener(int type, com.autonavi.base.amap.mapcore.j.a_2 listener);

    void setAutoRefresh(boolean autoRefresh);
    void setTrafficEnabled(boolean enabled);
    void setLayerVisible(String layerName, boolean visible, int layerType);
    void setIndoorEnabled(boolean enabled);
    void setMapType(int type);
    void setCustomStyle(String styleData);

    void addMapListener(com.autonavi.amap.mapcore.b_2 listener);
    void removeMapListener(com.autonavi.amap.mapcore.b_2 listener);
    void refreshMap();
    void clearCache();
    void setDisplaySize(int width, int height);
    void setMapSize(int width, int height);
    float getCurrentZoom();
    void setMapData(boolean bForce, byte[] bytes);
    void setMapDelegate(com.autonavi.base.ae.gmap.f.a_2 delegate);
    void resetMapState();
    GLMapEngine getGLMapEngine();
    a8 getMapProjection();
    com.autonavi.base.amap.mapcore.e getMapConfig();
    GLMapState getGLMapState();
    /**
     * Returns a MapOverlayLayer, which itself only extends q, rather than a distinct camera type.
     */
    MapOverlayLayer getMapCamera();
    void moveCamera(int duration, com.autonavi.amap.mapcore.e cam);
    float getMapScale();
    /**
     * Of the three touch methods, onInterceptTouch and dispatchTouchEvent return a boolean, while
     * onTouchEvent returns nothing. A caller therefore gets a result back only from the first two.
     */
    boolean onInterceptTouch(int touchAction, MotionEvent ev);
    boolean dispatchTouchEvent(int touchAction, MotionEvent ev);
    void onTouchEvent(int touchAction, MotionEvent ev);
    int computeLayout(i engineGlThread, Rect viewRect);
    void drawLayer(int x, int y, com.autonavi.base.amap.mapcore.c infoWindowParams);
    int addRenderable(com.autonavi.base.ae.gmap.c.a_2 renderable);
    void setMyLocation(Location mylocation);
    void moveToScreenPoint(int x, int y, com.autonavi.amap.mapcore.d listener);
    void animateToLatLng(double longitude, double latitude, com.autonavi.amap.mapcore.e mapCameraParam);
    void scrollBy(float offsetX, float offsetY, com.autonavi.amap.mapcore.e param);
    void zoomAt(int dCurRad, int px, com.autonavi.amap.mapcore.e param);
    void destroyView();
    boolean isMapLoaded();
    String getStringSetting(String type);
    boolean hasFeature(String type);
    boolean isLayerActive(int layer);
    Point getCenterPoint();
    boolean isFeatureEnabled(int feature);
    /**
     * Three float getters take the same int type argument but are separate methods. An implementer
     * answers each independently, so the same key may yield different results.
     */
    float getFloatProperty(int type);
    float getFloatValue(int type);
    float getSettingFloat(int type);
    boolean isSurfaceReady();
}
