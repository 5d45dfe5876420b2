package app.callback;

public interface ToggleListener {
    void onToggle(int itemId,boolean isOpen);
}
