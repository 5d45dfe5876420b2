package app.callback;

public interface ClickListener {
    void onClick2();
}
