/*
 * List adapter for cards: SimpleAdapter fills each row from the from/to mapping, then the row's
 * button text is set from the "CardStatusNum" value of that row. Button clicks are sent to the
 * given IndexListener with the row position, carried on the button's tag, so one listener serves
 * every row.
 */
package app.advice.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.lanmenix.easytong.xibeishida.R;

import app.callback.IndexListener;

import java.util.List;
import java.util.Map;

/**
 * 用于{@link android.widget.ListView}.
 */
public class ReportLostAdapter extends SimpleAdapter implements View.OnClickListener {

  private Context context;
  private List<? extends Map<String, ?>> items;
  private IndexListener clickHandler;

  public ReportLostAdapter(Context context, List<? extends Map<String, ?>> data,
                           int resource, String[] from, int[] to, IndexListener clickHandler) {
    super(context, data, resource, from, to);
    this.context = context;
    this.clickHandler = clickHandler;
    this.items = data;
  }

  private void updateLostButton(String status, Button button) {
    // Status "1" shows the report_lost text and any other value shows report_unlost; a missing
    // status throws NullPointerException here.
    if (status.equals("1")) {
      button.setText(context.getString(R.string.report_lost));
    } else {
      button.setText(context.getString(R.string.report_unlost));
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = super.getView(position, convertView, parent);
    Map<String, ?> map = items.get(position);
    String lost = (String) map.get("CardStatusNum");
    Button btn = v.findViewById(R.id.report_lost_item_btn);
    updateLostButton(lost, btn);
    // The tag is reset on every getView because recycled rows move between positions.
    btn.setTag(position);
    btn.setOnClickListener(this);
    return v;
  }

  @Override
  public void onClick(View v) {
    clickHandler.onIndex((int) v.getTag());
  }

}
