package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.DismissListener;

/**
 * RecyclerView that asks the listener for the next page once each time its last item comes into
 * view. The adapter draws the footer itself. Needs a LinearLayoutManager or a GridLayoutManager.
 */
public class LoadableRecyclerView extends RecyclerView {
    private DismissListener loadingListener;
    /**
     * Starts at the end: the owner requests its first page itself, so the footer that an empty
     * list shows asks for nothing.
     */
    private boolean atEnd = true;

    public LoadableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
                int itemCount = manager.getItemCount();
                boolean end = itemCount > 0
                        && manager.findLastVisibleItemPosition() == itemCount - 1;
                if (end && !atEnd && loadingListener != null) {
                    loadingListener.onLoadMore();
                }
                atEnd = end;
            }
        });
    }

    public void setOnLoadingListener(DismissListener listener) {
        loadingListener = listener;
    }
}
