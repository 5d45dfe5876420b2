/*
 * Declares no members, so implementing it adds only the type itself.
 */
package mapengine.bridge.marker;

public interface MapEngineMarker {
}
