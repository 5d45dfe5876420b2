package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import app.callback.DismissListener;

/**
 * ExpandableListView that keeps the header of the first visible group pinned on top, pushed up by
 * the next group's row as it arrives, with the same "load more" footer as LoadableListView.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView
        implements AbsListView.OnScrollListener {

    public interface OnHeaderUpdateListener {
        /**
         * The view drawn as the pinned header. Asked for once.
         */
        View getPinnedHeader();

        /**
         * Fills the pinned header for the first visible group.
         */
        void updatePinnedHeader(View headerView, int groupPosition);
    }

    private ListFooter footer;
    private OnHeaderUpdateListener headerUpdateListener;
    private View headerView;
    private boolean headerVisible = true;
    // Zero or negative: how far the next group's row pushes the header up
    private int headerOffset = 0;

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = new ListFooter(this);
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

    /**
     * Shows the loading footer again, e.g. when the list is reloaded from the first page.
     */
    public void showFooterView() {
        footer.showLoading();
    }

    public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
        headerUpdateListener = listener;
        headerView = listener.getPinnedHeader();
        requestLayout();
    }

    public void setHeaderVisibility(boolean visible) {
        headerVisible = visible;
        invalidate();
    }

    private void updatePinnedHeader() {
        int firstVisible = getFirstVisiblePosition();
        long position = getExpandableListPosition(firstVisible);
        // The footer (or nothing) is on top: there is no group to pin.
        if (headerView == null || getPackedPositionType(position) == PACKED_POSITION_TYPE_NULL) {
            headerOffset = 0;
            return;
        }
        int group = getPackedPositionGroup(position);
        headerUpdateListener.updatePinnedHeader(headerView, group);
        headerView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());

        headerOffset = 0;
        if (group + 1 < getExpandableListAdapter().getGroupCount()) {
            int nextGroup = getFlatListPosition(getPackedPositionForGroup(group + 1));
            View nextGroupView = getChildAt(nextGroup - firstVisible);
            if (nextGroupView != null && nextGroupView.getTop() < headerView.getHeight()) {
                headerOffset = nextGroupView.getTop() - headerView.getHeight();
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        long position = getExpandableListPosition(getFirstVisiblePosition());
        if (headerView != null && headerVisible
                && getPackedPositionType(position) != PACKED_POSITION_TYPE_NULL) {
            canvas.save();
            canvas.translate(0, headerOffset);
            canvas.clipRect(0, 0, headerView.getWidth(), headerView.getHeight());
            headerView.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        footer.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
        updatePinnedHeader();
    }
}
