/*
 * Empty interface declaring no members; implementing it adds only the type.
 */
package mapengine.overlay;

public interface MapOverlayTag {
}
