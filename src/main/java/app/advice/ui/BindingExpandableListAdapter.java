/*
 * Binds the child rows of an expandable list itself, while the superclass still builds and fills
 * group rows and inflates child rows. getChildView reuses the recycled row or asks the superclass
 * for a new one. It then picks the child's map from the stored child data by group and child
 * position. bindViews copies each value named in childFrom into the view whose id sits at the same
 * index in childTo.
 */
package app.advice.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 与ExpandableListView配合使用.<br>
 * 为子选项动态绑定数据.
 */
public class BindingExpandableListAdapter extends SimpleExpandableListAdapter {

  /**
   * The same childData, childFrom and childTo passed to the superclass, kept so getChildView can
   * look rows up and bind them without superclass access.
   */
  private List<? extends List<? extends Map<String, ?>>> children;
  private int[] childIds;
  private String[] childKeys;

  /**
   * @see SimpleExpandableListAdapter#SimpleExpandableListAdapter(Context, List, int, String[], int[], List, int, String[], int[])
   */
  public BindingExpandableListAdapter(Context context, List<? extends Map<String, ?>> groupData, int expandedGroupLayout,
                                      String[] groupFrom, int[] groupTo,
                                      List<? extends List<? extends Map<String, ?>>> childData, int childLayout,
                                      String[] childFrom, int[] childTo) {
    super(context, groupData, expandedGroupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
    children = childData;
    childKeys = childFrom;
    childIds = childTo;
  }

  /**
   * Pairs from[i] with to[i] by index, looping over to, so from must have at least as many keys as
   * to has ids. Ids not found in the row are skipped, as are views that are neither TextView nor
   * ImageView. Values are cast to String, so a non-String value throws ClassCastException. For an
   * ImageView the text must be a decimal resource id: "123" becomes setImageResource(123), and
   * non-numeric text throws NumberFormatException.
   */
  private void bindViews(View view, Map<String, ?> data, String[] from, int[] to) {
    View child;
    int textIdsLen = to.length;
    for (int i = 0; i < textIdsLen; i++) {
      child = view.findViewById(to[i]);
      if (child != null) {
        if (child instanceof TextView) {
          ((TextView) child).setText((String) data.get(from[i]));
        } else if (child instanceof ImageView) {
          ((ImageView) child).setImageResource(
                  Integer.parseInt((String) data.get(from[i])));
        }
      }
    }
  }

  @Override
  public View getChildView(
          int groupPosition,
          int childPosition,
          boolean isLastChild,
          View convertView,
          ViewGroup parent) {
    View childView = convertView;
    // Only a missing convertView causes a new row to be inflated from childLayout; a recycled row
    // keeps its views and is simply rebound below.
    if (childView == null) {
      childView = newChildView(isLastChild, parent);
    }
    Map<String, ?> data = children.get(groupPosition).get(childPosition);
    bindViews(childView, data, childKeys, childIds);
    return childView;
  }
}
