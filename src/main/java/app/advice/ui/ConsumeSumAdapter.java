/*
 * Extends SimpleAdapter to colour each legend row's swatch with the chart_colors entry at the
 * row's position, so the n-th row always gets the n-th colour.
 */
package app.advice.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanmenix.easytong.xibeishida.R;

import java.util.List;
import java.util.Map;

public class ConsumeSumAdapter extends SimpleAdapter{

    private Context context;

    public ConsumeSumAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                             String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(R.id.consume_sum_item_color);
        // The colour array is read from resources on every getView call.
        int[] colors = context.getResources().getIntArray(R.array.chart_colors);
        // The position indexes the array directly, so the array needs at least as many colours as
        // there are rows.
        textView.setBackgroundColor(colors[position]);
        return view;
    }
}
