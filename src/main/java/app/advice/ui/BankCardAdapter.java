/*
 * Lists bank cards, each showing an icon resource id parsed from Icon, the last four digits of
 * BankCardNum and a check box. At most one card is selected. The adapter itself listens to every
 * box, and each box's tag holds its current row position. selectedPosition and selectedBox
 * remember the checked row and the view last seen showing it. A click clears the old selection,
 * reports the clicked box's new state to the ToggleListener and, if checked, records it as the
 * selection.
 */
package app.advice.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.callback.ToggleListener;

import com.lanmenix.easytong.xibeishida.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 银行卡列表适配器
 */
public class BankCardAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * -1 means no card is selected.
     */
    private int selectedPosition = -1; //选中的位置
    /**
     * Can be a recycled view now showing another row, which is why clearSelection compares its tag
     * before unchecking it.
     */
    private CheckBox selectedBox; //选中的CheckBox
    private ArrayList<HashMap<String, String>> cards;
    private LayoutInflater inflater;
    private ToggleListener listener;

    public BankCardAdapter(Context context, ArrayList<HashMap<String, String>> cards, ToggleListener listener) {
        inflater = LayoutInflater.from(context);
        this.cards = cards;
        this.listener = listener;
    }

    /**
     * Unchecks the remembered box while it still shows the selected row, and resets the position.
     * Does nothing when nothing is selected.
     */
    public void clearSelection() {
        if (selectedPosition == -1) return;
        // A box recycled for another row shows that row's state, which is left as it is.
        if ((int) selectedBox.getTag() == selectedPosition) selectedBox.setChecked(false);
        selectedPosition = -1;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardHolder holder;

        if (convertView == null) {
            holder = new CardHolder();
            convertView = inflater.inflate(R.layout.bank_transfer_item, parent, false);
            holder.iconView = convertView.findViewById(R.id.bank_transfer_item_icon);
            holder.tailNumView = convertView.findViewById(R.id.bank_transfer_item_tail_num);
            holder.checkBox = convertView.findViewById(R.id.bank_transfer_item_check);
            holder.checkBox.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (CardHolder) convertView.getTag();
        }

        HashMap<String, String> item = cards.get(position);
        holder.iconView.setImageResource(Integer.parseInt(item.get("Icon")));
        String cardNum = item.get("BankCardNum");
        // Example: "12345678" shows "5678". A number shorter than four characters makes substring
        // throw.
        holder.tailNumView.setText(cardNum.substring(cardNum.length() - 4));
        // Checked state and tag are reset on every bind, so a recycled box never keeps the state
        // or position of its former row. selectedBox follows the selected row onto whichever box
        // now shows it.
        holder.checkBox.setChecked(position == selectedPosition);
        holder.checkBox.setTag(position);
        if (position == selectedPosition) selectedBox = holder.checkBox;

        return convertView;
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        // The box has already toggled itself when this runs. Clicking the selected box therefore
        // leaves it unchecked and reports false. Clicking another box unchecks the old one and
        // reports true.
        clearSelection();
        if (selectedPosition == position) {
            selectedPosition = -1;
        }
        CheckBox checkBox = (CheckBox) v;
        boolean selected = checkBox.isChecked();
        listener.onToggle(position, selected);
        if (selected) {
            selectedPosition = position;
            selectedBox = checkBox;
        }
    }

    private class CardHolder {
        ImageView iconView;
        TextView tailNumView;
        CheckBox checkBox;
    }
}
