/*
 * Callback that passes one int source value through onPictureSourceChosen.
 */
package app.callback;

public interface VolumeListener {
    void onPictureSourceChosen(int source);
}
