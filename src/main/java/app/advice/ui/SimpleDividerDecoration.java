/*
 * Draws horizontal dividers between rows of a RecyclerView with any adapter, treating view type 2
 * as rows that also need a divider above. getItemOffsets reserves dividerHeight under every row
 * and above type-2 rows. onDraw paints those bands. Above type-2 rows and under the last child or
 * a row before a type-2 row, the divider runs full width. Elsewhere it is inset 20dp on each side,
 * with the left margin painted white.
 */
package app.advice.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.easytong.xibeishida.R;

/**
 * 自定义RecyclerView分割线
 */
public class SimpleDividerDecoration extends RecyclerView.ItemDecoration {

  private Drawable divider;
  private int dividerHeight;
  private Paint paint;
  private Context context;

  public SimpleDividerDecoration(Context context) {
    this.context = context;
    divider = context.getResources().getDrawable(R.drawable.split_horizontal);
    dividerHeight = divider.getIntrinsicHeight();
    paint = new Paint();
    paint.setColor(Color.WHITE);
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int pos = parent.getChildLayoutPosition(view);
    RecyclerView.Adapter adapter = parent.getAdapter();

    if (adapter == null)
      return;

    if (adapter.getItemViewType(pos) == 2) {
      // The extra top band is where onDraw draws the divider above type-2 rows.
      outRect.top = dividerHeight;
    }
    outRect.bottom = dividerHeight;
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    super.onDraw(c, parent, state);

    int count = parent.getChildCount();
    RecyclerView.Adapter adapter = parent.getAdapter();

    if (adapter == null)
      return;

    for (int i = 0; i < count; i++) {
      View child = parent.getChildAt(i);

      if (child == null)
        continue;

      // The child's position, as getItemOffsets reads it: child i is item i only at the top.
      int pos = parent.getChildLayoutPosition(child);
      int type = adapter.getItemViewType(pos);
      int paddingLeft, paddingRight;
      int left, top, right, bottom;
      top = child.getBottom();
      bottom = top + dividerHeight;

      if (type == 2) {
        int cardTop = child.getTop() - dividerHeight;
        divider.setBounds(0, cardTop, parent.getWidth(), child.getTop());
        divider.draw(c);
      }
      // Lines under the last visible child, or under a row followed by a type-2 row, are drawn
      // across the full width and skip the inset drawing.
      if (i == count - 1 || adapter.getItemViewType(pos + 1) == 2) {
        divider.setBounds(0, top, parent.getWidth(), top + dividerHeight);
        divider.draw(c);
        continue;
      }

      // E.g. on a 1080px wide list with dpToPx giving 60, the left 0 to 60 is painted white and
      // the divider runs from 60 to 1020.
      paddingLeft = app.api.ApiHelper.dpToPx(context, 20.0F);
      paddingRight = parent.getWidth() - paddingLeft;

      c.drawRect(0, top, paddingLeft, bottom, paint);

      left = paddingLeft;
      right = paddingRight;
      divider.setBounds(left, top, right, bottom);
      divider.draw(c);

      left = parent.getWidth() - paddingLeft;
      right = parent.getWidth();
      divider.setBounds(left, top, right, bottom);
    }
  }

}
