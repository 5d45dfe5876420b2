package app.callback;

public interface StartStopListener {
    void onStart();
    void onStop();
}
