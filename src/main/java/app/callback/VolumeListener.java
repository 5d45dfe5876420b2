package app.callback;

public interface VolumeListener {
    void onVolume(int brightness);
}
