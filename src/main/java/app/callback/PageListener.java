package app.callback;

public interface PageListener {
    void onPageScrolled(int position);
    void onPageSelected(int position);
    boolean onPageChecked(int position);
}
