/*
 * Declares controller creation from an int id, and applying a camera value to a controller and map
 * id. The camera call also takes zoom, tiltIgnore, bearingIgnore, width and height.
 */
package mapengine.bridge;

public interface MapEngineFactory {
    MapEngineController createController(int id);
    void applyCamera(int controllerId,
                     int mapId,
                     float zoom,
                     int tiltIgnore,
                     int bearingIgnore,
                     int width,
                     int height,
                     com.amap.api.maps.a_2.a_3 cam);
}
