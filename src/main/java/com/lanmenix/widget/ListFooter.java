package com.lanmenix.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.callback.DismissListener;

import com.lanmenix.easytong.xibeishida.R;

/**
 * The "load more" footer of LoadableListView and PinnedHeaderExpandableListView. It starts in the
 * loading state, because the owners of these lists request their first page when they are created.
 */
class ListFooter {
    private ProgressBar progressBar;
    private TextView messageView;
    private DismissListener loadingListener;
    /**
     * Set from a request for the next page until loadFinish or loadError.
     */
    private boolean loading;
    private boolean atEnd = false;

    ListFooter(ListView listView) {
        View footerView = LayoutInflater.from(listView.getContext())
                .inflate(R.layout.list_foot, listView, false);
        progressBar = footerView.findViewById(R.id.list_footer_bar);
        messageView = footerView.findViewById(R.id.list_footer_msg);
        // Not selectable, so item clicks only ever see the rows of the adapter.
        listView.addFooterView(footerView, null, false);
        showLoading();
    }

    void setLoadingListener(DismissListener listener) {
        loadingListener = listener;
    }

    void showLoading() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(R.string.is_loading);
    }

    void finish() {
        loading = false;
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
    }

    /**
     * Shows the text without the progress bar.
     */
    void error(String message) {
        loading = false;
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }

    /**
     * Asks for the next page once each time the end of the list comes into view, and not while a
     * page is still loading.
     */
    void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean end = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
        if (end && !atEnd && !loading && loadingListener != null) {
            showLoading();
            loadingListener.onLoadMore();
        }
        atEnd = end;
    }
}
