/*
 * Binds signed bank cards through SimpleAdapter's own field mapping and adds a per-row unsign
 * button and a rotating background. Each bind tags the button with its row position and routes its
 * clicks to this adapter, which passes the position to the OnUnsignedClickListener given at
 * construction.
 */
package app.advice.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.lanmenix.easytong.xibeishida.R;

import java.util.List;
import java.util.Map;

public class SignedBankCardAdapter extends SimpleAdapter implements View.OnClickListener {

    /**
     * Backgrounds cycle red, blue, green by row position.
     */
    private static final int[] cardBackgrounds = {R.drawable.bank_card_bg_red, R.drawable
            .bank_card_bg_blue, R.drawable.bank_card_bg_green};
    private OnUnsignedClickListener listener;

    public SignedBankCardAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                            String[] from, int[] to, OnUnsignedClickListener listener) {
        super(context, data, resource, from, to);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Button unsignedButton = view.findViewById(R.id.bank_card_list_item_unsigned);
        // The tag is refreshed on every bind because SimpleAdapter can hand back a reused row
        // view.
        unsignedButton.setTag(position);
        unsignedButton.setOnClickListener(this);
        // For example, position 4 gives 4 % 3 = 1, which is blue.
        view.setBackgroundResource(cardBackgrounds[position % 3]);
        return view;
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        // Only the position is passed on; the listener must look up the record in its own data
        // list.
        listener.onUnsignedClick(position);
    }

    public interface OnUnsignedClickListener{
        void onUnsignedClick(int position);
    }
}
