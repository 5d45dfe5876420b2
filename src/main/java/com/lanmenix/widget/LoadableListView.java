/*
 * Forwards each scroll callback to a ListFooter, which shows the loading state and calls the
 * listener's onLoadMore when the end of the list comes into view. The owner must then call
 * loadFinish or loadError, because the footer asks for nothing more while a page is loading.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import app.callback.DismissListener;

/**
 * ListView whose footer shows the loading state and asks the listener for the next page when the
 * user scrolls to the end.
 */
public class LoadableListView extends ListView implements AbsListView.OnScrollListener {
    private ListFooter footer;

    public LoadableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = new ListFooter(this);
        // Listens to its own scrolling, so a caller's setOnScrollListener would replace this and
        // stop page requests.
        setOnScrollListener(this);
    }

    public void setOnLoadingListener(DismissListener listener) {
        footer.setLoadingListener(listener);
    }

    public void loadFinish() {
        footer.finish();
    }

    public void loadError(String message) {
        footer.error(message);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        footer.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
