/*
 * Adds spacing and dividers around the rows of the card home grid, using CardHomeAdapter's row
 * types. getItemOffsets reserves room under each row: a groupGap under life items for which
 * hasGroupSpacing holds, and a divider height under every other row. onDraw then fills that room.
 * Header and card rows get a full-width divider. Spaced life items get a white gap, plus a divider
 * at its bottom for the last life item. Message rows get a divider inset by the row's start
 * padding, except after the last row.
 */
package app.advice.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.easytong.xibeishida.R;

public class GroupSpacingDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int dividerHeight;
    private Paint paint;
    private int groupGap;

    public GroupSpacingDecoration(Context context) {
        Resources res = context.getResources();
        divider = res.getDrawable(R.drawable.split_horizontal);
        dividerHeight = divider.getIntrinsicHeight();
        paint = new Paint();
        paint.setColor(Color.WHITE);
        // The gap below spaced life items, 20dp converted to pixels.
        groupGap = app.api.ApiHelper.dpToPx(context, 20.0F);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Assumes the adapter is a CardHomeAdapter; any other adapter makes this cast throw.
        CardHomeAdapter adapter = (CardHomeAdapter) parent.getAdapter();
        int pos = parent.getChildLayoutPosition(view);

        if (adapter == null)
            return;

        // Life items without group spacing get no offset at all, so grid cells in the same row
        // touch.
        if (adapter.getItemViewType(pos) == 2) {
            if (adapter.hasGroupSpacing(pos)) {
                outRect.bottom = groupGap;
            }
        } else {
            outRect.bottom = dividerHeight;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        int childCount = parent.getChildCount();
        CardHomeAdapter adapter = (CardHomeAdapter) parent.getAdapter();

        if (adapter == null)
            return;

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (child == null)
                continue;

            int childBottom = child.getBottom(),
                    paddingRight,
                    bottom = childBottom + dividerHeight,
                    gapBottom;

            int parentWidth = parent.getWidth(),
                    adapterPosition = parent.getChildLayoutPosition(child),
                    viewType = adapter.getItemViewType(adapterPosition);

            switch (viewType) {
                case 0:
                case 1:
                case 3:
                    // Card area and group headers get a divider across the whole width, drawn
                    // after the switch.
                    divider.setBounds(0, childBottom, parentWidth, bottom);
                    break;
                case 2:
                    if (!adapter.hasGroupSpacing(adapterPosition))
                        continue;
                    gapBottom = childBottom + groupGap;
                    // Whitens the gap under the item, then a strip from the item's right edge to
                    // the parent's right edge. That strip covers the empty cells beside a short
                    // last row of life icons.
                    c.drawRect(0, childBottom, child.getRight(), gapBottom, paint);
                    c.drawRect(child.getRight(), child.getTop(), parentWidth, child.getBottom() + groupGap, paint);
                    if (adapter.isLastLifeItem(adapterPosition)) {
                        // The divider is placed in the last dividerHeight pixels of the gap, so it
                        // sits just above the message header.
                        int t1 = gapBottom - dividerHeight;
                        divider.setBounds(0, t1, parentWidth, t1 + dividerHeight);
                    } else {
                        continue;
                    }
                    break;
                case 4:
                    if (adapter.isLastItem(adapterPosition))
                        continue;
                    // paddingRight holds the child's start padding. The area under it is painted
                    // white, so the divider appears to begin where the row's content begins.
                    paddingRight = child.getPaddingStart();
                    c.drawRect(0, childBottom, paddingRight, bottom, paint);
                    divider.setBounds(paddingRight, childBottom, parentWidth, bottom);
                    divider.draw(c);
                // After drawing, message rows fall through to continue so the shared draw below
                // does not run a second time.
                default:
                    continue;
            }
            divider.draw(c);
        }
    }
}
