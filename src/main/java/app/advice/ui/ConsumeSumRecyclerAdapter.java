/*
 * Renders a transaction summary in a RecyclerView whose rows are the maps in records. Each row's
 * "Type" code selects both the layout in onCreateViewHolder and the binding in onBindViewHolder: 0
 * is a pie chart with legend, 1 an icon row, 2 a group header, 3 a plain name and amount row, and
 * 4 a count-wallet usage row. The header row takes its data from summaryRecords, which it trims to
 * at most nine entries by folding the tail into an "other" entry. It then passes names and amounts
 * to SumPieChart and the same list to a ConsumeSumAdapter for the legend grid. Unknown type codes
 * are inflated as plain rows but are left unbound.
 */
package app.advice.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiHelper;
import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.widget.LegendGrid;
import com.lanmenix.widget.SumPieChart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class ConsumeSumRecyclerAdapter extends RecyclerView.Adapter {

    /**
     * Each map needs a "Type" value that parses as an integer; it becomes the row's view type.
     */
    private ArrayList<HashMap<String, String>> records;
    /**
     * Category totals for the chart. mergeSmallCategories changes this list in place.
     */
    private ArrayList<HashMap<String, String>> summaryRecords;
    private Context context;

    private class RechargeSumViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView moneyView;
        private ImageView iconView;

        private RechargeSumViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.recharge_sum_item_icon);
            nameView = view.findViewById(R.id.recharge_sum_item_name);
            moneyView = view.findViewById(R.id.recharge_sum_item_money);
        }
    }

    private class DealSumGroupViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private TextView nameView;
        private TextView moneyView;

        private DealSumGroupViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = view.findViewById(R.id.deal_sum_group_name);
            moneyView = view.findViewById(R.id.deal_sum_group_money);
        }
    }

    private class SumItemViewHolder extends RecyclerView.ViewHolder{

        private TextView nameView;
        private TextView moneyView;

        private SumItemViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.sum_item_name);
            moneyView = view.findViewById(R.id.sum_item_money);
        }
    }

    private class ConsumeSumViewHolder extends RecyclerView.ViewHolder{

        private SumPieChart pieChart;
        private LegendGrid legendGrid;

        private ConsumeSumViewHolder(View view) {
            super(view);
            pieChart = view.findViewById(R.id.consume_sum_pie);
            legendGrid = view.findViewById(R.id.consume_sum_legend);
        }
    }

    private class WalletSumViewHolder extends RecyclerView.ViewHolder{

        private TextView walletNameView;
        private TextView usedTimesView;
        private TextView totalTimesView;

        private WalletSumViewHolder(View view) {
            super(view);
            walletNameView = view.findViewById(R.id.count_wallet_sum_name);
            usedTimesView = view.findViewById(R.id.count_wallet_sum_current);
            totalTimesView = view.findViewById(R.id.count_wallet_sum_total);
        }
    }

    public ConsumeSumRecyclerAdapter(Activity context, ArrayList<HashMap<String, String>>
            summaryRecords, ArrayList<HashMap<String, String>> records) {
        this.context = context;
        this.records = records;
        this.summaryRecords = summaryRecords;
    }

    // Keeps the first eight categories and folds the rest into one "other" entry
    private void mergeSmallCategories(ArrayList<HashMap<String, String>> records){
        int maxShow = 8;
        // Lists of nine or fewer entries are left as they are. For example, nine entries stay
        // nine, while ten become the first eight plus one "other" entry holding the sum of the
        // last two.
        if(records.size() <= maxShow + 1)
            return;
        BigDecimal totalMoney = new BigDecimal(0);
        // Removing from the end keeps the first eight in list order. Each removed "Money" must be
        // a decimal string that BigDecimal accepts, and the sum is exact.
        while(records.size() > maxShow){
            int index = records.size() - 1;
            HashMap<String, String> record = records.get(index);
            totalMoney = totalMoney.add(new BigDecimal(record.get("Money")));
            records.remove(index);
        }
        HashMap<String, String> otherRecord = new HashMap<>();
        otherRecord.put("Money", totalMoney.toString());
        otherRecord.put("TypeName", context.getString(R.string.other));
        records.add(otherRecord);
    }

    private void bindConsumeHeader(ConsumeSumViewHolder holder){
        // This changes summaryRecords on every bind of the header row. After the first merge the
        // list has nine entries, so later binds return early and do not merge again.
        mergeSmallCategories(summaryRecords);
        bindPieChart(holder.pieChart, summaryRecords);
        bindLegend(holder.legendGrid, summaryRecords);
    }

    /**
     * An unknown category returns without setting any text, so a reused header keeps its previous
     * title.
     */
    private void setSituationTitle(TextView view, String category){
        int text;
        switch (category) {
            case "1":
                text = R.string.consumption_situation;
                break;
            case "2":
                text = R.string.recharge_situation;
                break;
            case "4":
                text = R.string.transfer_situation;
                break;
            case "3":
                text = R.string.subsidy_situation;
                break;
            case "5":
                text = R.string.count_wallet_statistics;
                break;
            default:
                return;
        }
        view.setText(text);
    }

    private void bindLegend(LegendGrid legendGrid, ArrayList<HashMap<String, String>> records){
        // The legend lists "TypeName" in the same order as the chart keys, and ConsumeSumAdapter
        // colours each row by its position.
        SimpleAdapter adapter = new ConsumeSumAdapter(context, records, R.layout.consume_sum_item,
                new String[]{"TypeName"}, new int[]{R.id.consume_sum_item_name});
        legendGrid.setAdapter(adapter);
    }

    private void bindPieChart(SumPieChart target, ArrayList<HashMap<String, String>> records){
        // keys and values are parallel arrays: index i holds the name and amount of entry i.
        int recordLen = records.size();
        String[] keys = new String[recordLen];
        String[] values = new String[records.size()];
        for(int i = 0; i < recordLen; i++){
            HashMap<String, String> record = records.get(i);
            keys[i] = record.get("TypeName");
            values[i] = record.get("Money");
        }
        target.setData(keys, values);
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public int getItemViewType(int position) {
        int type = Integer.parseInt(records.get(position).get("Type"));
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the data rather than read from the holder, so the cast below
        // relies on onCreateViewHolder having built the matching holder for the same code.
        int type = getItemViewType(position);
        HashMap<String, String> item = records.get(position);
        switch (type) {
            case 0:
                ConsumeSumViewHolder consumeSumViewHolder = (ConsumeSumViewHolder) holder;
                bindConsumeHeader(consumeSumViewHolder);
                break;
            case 3:
                SumItemViewHolder viewHolder = (SumItemViewHolder) holder;
                viewHolder.nameView.setText(item.get("TypeName"));
                viewHolder.moneyView.setText(item.get("Money"));
                break;
            case 2:
                DealSumGroupViewHolder groupHolder = (DealSumGroupViewHolder) holder;
                String category = item.get("CategoryID");
                setSituationTitle(groupHolder.nameView, category);
                groupHolder.moneyView.setText(item.get("TotalMoney"));
                // Every group header except the first gets a 10dp top margin. The else branch
                // resets the margin to 0 because a holder reused from a later position may still
                // carry it.
                if(position != 0){
                    ViewGroup.LayoutParams itemParams = groupHolder.itemView.getLayoutParams();
                    ((RecyclerView.LayoutParams)itemParams).topMargin = ApiHelper.dpToPx(context, 10);
                } else {
                    ((RecyclerView.LayoutParams) groupHolder.itemView.getLayoutParams()).topMargin = 0;
                }
                break;
            case 1:
                RechargeSumViewHolder rechargeSumViewHolder = (RechargeSumViewHolder) holder;
                // "Icon" holds a drawable resource ID written as decimal text.
                rechargeSumViewHolder.iconView.setImageResource(Integer.parseInt(item.get
                        ("Icon")));
                rechargeSumViewHolder.nameView.setText(item.get("TypeName"));
                rechargeSumViewHolder.moneyView.setText(item.get("Money"));
                break;
            case 4:
                WalletSumViewHolder walletSumViewHolder = (WalletSumViewHolder) holder;
                walletSumViewHolder.walletNameView.setText(item.get("WalletName"));
                walletSumViewHolder.usedTimesView.setText(item.get("UsedTimes"));
                walletSumViewHolder.totalTimesView.setText(item.get("TotalTimes"));
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 3:
                view = inflater.inflate(R.layout.deal_sum_item, parent, false);
                holder = new SumItemViewHolder(view);
                break;
            case 0:
                view = inflater.inflate(R.layout.consume_sum, parent, false);
                holder = new ConsumeSumViewHolder(view);
                break;
            case 1:
                view = inflater.inflate(R.layout.recharge_sum_item, parent, false);
                holder = new RechargeSumViewHolder(view);
                break;
            case 2:
                view = inflater.inflate(R.layout.deal_sum_group, parent, false);
                holder = new DealSumGroupViewHolder(view);
                break;
            case 4:
                view = inflater.inflate(R.layout.count_wallet_sum, parent, false);
                holder = new WalletSumViewHolder(view);
                break;
            // Unknown type codes get the plain row layout, but onBindViewHolder has no case for
            // them, so they are never bound.
            default:
                view = inflater.inflate(R.layout.deal_sum_item, parent, false);
                holder = new SumItemViewHolder(view);
        }
        return holder;
    }
}
