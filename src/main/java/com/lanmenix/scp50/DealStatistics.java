/*
 * Shows a monthly bill for one wallet. It is built from a GetDealSum request and, only when that
 * succeeds, a CensusCtWallet request. onTaskRun sends both and keeps the wallet rows.
 * onTaskSuccess flattens the grouped GetDealSum data and those wallet rows into dealList and tags
 * each row with a Type value. The recycler adapter shares dealList and consumeList, and bank rows
 * store an icon resource id as a string under Icon.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.callback.PageListener;
import app.data.UserSettings;
import app.advice.ui.ConsumeSumRecyclerAdapter;
import app.advice.ui.SimpleDividerDecoration;

import com.lanmenix.easytong.xibeishida.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 查询消费统计结果
 */
public class DealStatistics extends BaseActivity implements PageListener {
    private ApiHelper presenter; //向服务器请求数据
    /**
     * Flat list of group headers and rows shown by the adapter, each carrying a Type key.
     */
    private ArrayList<HashMap<String, String>> dealList;
    /**
     * Raw rows of category 1 groups, given to the adapter separately from dealList.
     */
    private ArrayList<HashMap<String, String>> consumeList;
    private ArrayList<HashMap<String, String>> walletList;
    private ConsumeSumRecyclerAdapter adapter;
    /**
     * Four characters: the two-digit year followed by the month.
     */
    private String yearMonth; // 查询的年月信息
    private String epId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_statistics);
        presenter = new ApiHelper(this);
        presenter.setTitle(getString(R.string.month_bill));

        TextView monthView = findViewById(R.id.deal_statistics_month);
        TextView yearView = findViewById(R.id.deal_statistics_year);

        RecyclerView consumeSummary = findViewById(R.id.deal_statistics_list);

        Intent intent = getIntent();
        epId = intent.getStringExtra("EPID");
        String date = intent.getStringExtra("Month");
        // The Month extra needs at least seven characters. Indices 2 and 3 give the two-digit
        // year, and indices 5 and 6 give the month. The year view gets "20" in front of the year.
        String year = date.substring(2, 4);
        String month = date.substring(5, 7);
        yearMonth = year + month;
        monthView.setText(month);
        yearView.append("20" + year);

        dealList = new ArrayList<>();
        consumeList = new ArrayList<>();
        // Filled in onTaskRun from CensusCtWallet; stays empty if that request fails.
        walletList = new ArrayList<>(); //CensusCtWallet的统计结果
        LinearLayoutManager llm = new LinearLayoutManager(this);

        adapter = new ConsumeSumRecyclerAdapter(this,
                consumeList, dealList);
        consumeSummary.setLayoutManager(llm);
        consumeSummary.addItemDecoration(new SimpleDividerDecoration(this));
        consumeSummary.setAdapter(adapter);
        presenter.runTask(this);
    }

    /**
     * BankName must be present. Rows with an empty name get an icon by TypeNum, with "36" having
     * its own icon; all other rows go to assignBankIcon.
     */
    private void assignIcon(HashMap<String, String> item) {
        String bankName = item.get("BankName");
        if (bankName.equals("")) { // 银行名为空时按交易类型添加图标
            String type = item.get("TypeNum");
            String icon;
            icon = type.equals("36") ?
                    String.valueOf(R.drawable.deal_sum_type36) : String.valueOf(R.drawable.deal_sum_other_type);
            item.put("Icon", icon);
        } else {
            assignBankIcon(item);
        }
    }

    /**
     * With a CategoryID, the icon comes from getBankIconRes. Without one, BankName is matched by
     * substring in the order below and TypeName is replaced by the bank name. E.g. a name
     * containing "工商" gets icbc_icon.
     */
    private void assignBankIcon(HashMap<String, String> item) {
        String categoryId = item.get("CategoryID");
        String bankName = item.get("BankName");
        if (categoryId != null) {
            int resId = getBankIconRes(categoryId, bankName);
            item.put("Icon", resId + "");
        } else {
            String icon;
            if (bankName.contains("中国银行")) {
                icon = String.valueOf(R.drawable.boc_icon);
            } else if (bankName.contains("工商")) {
                icon = String.valueOf(R.drawable.icbc_icon);
            } else if (bankName.contains("建设")) {
                icon = String.valueOf(R.drawable.cbc_icon);
            } else if (bankName.contains("邮政")) {
                icon = String.valueOf(R.drawable.psbc_icon);
            } else {
                icon = String.valueOf(R.drawable.deal_sum_other_bank);
            }
            item.put("Icon", icon);
            item.put("TypeName", bankName);
        }
    }

    /**
     * Returns 0 for unlisted categories, and for category 8 when the name lacks "甘肃";
     * assignBankIcon then stores "0" as the icon.
     */
    private int getBankIconRes(String categoryId, String bankName) {
        switch (categoryId) {
            case "1":
                return R.drawable.boc_icon;
            case "2":
                return R.drawable.icbc_icon;
            case "3":
                return R.drawable.cbc_icon;
            case "4":
                return R.drawable.abc_icon;
            case "5":
                return R.drawable.bocom_icon;
            case "6":
                return R.drawable.psbc_icon;
            case "8":
                // 类别8只有银行名含"甘肃"时才有图标
                if (bankName.contains("甘肃")) {
                    return R.drawable.bocom_icon;
                }
                break;
        }
        return 0;
    }

    @Override
    public void onTaskFailed(int taskId) {
        presenter.showResponseMessage();
    }

    @Override
    public void onTaskSuccess(int taskId) {

        // Both lists are read from the same response and line up by index: consumeEveryDeal.get(i)
        // holds the rows of group consumeSum.get(i).
        ArrayList<HashMap<String, String>> consumeSum = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> consumeEveryDeal = new ArrayList<>();
        //填充数据
        presenter.queryRows("GetDealSum", consumeSum);


        presenter.queryNested("GetDealSum", consumeEveryDeal);

        for (int i = 0; i < consumeSum.size(); i++) {
            // Copying keeps the added Type key off the parsed rows.
            HashMap<String, String> group = new HashMap<>(consumeSum.get(i));
            group.put("Type", "2");
            dealList.add(group);
            String categoryId = group.get("CategoryID");
            // CategoryID must be present on each group. The rows of category 1 groups also go to
            // consumeList uncopied.
            if (categoryId.equals("1")) {
                consumeList.addAll(consumeEveryDeal.get(i));
            }
            boolean isFirstAdded = false;
            for (int j = 0; j < consumeEveryDeal.get(i).size(); j++) {
                HashMap<String, String> child = new HashMap<>(consumeEveryDeal.get(i).get(j));
                // Type "0" marks the first row of a category 1 group, "1" marks a category 2 row
                // with an icon, and "3" marks every other row. E.g. a category 1 group with three
                // rows gives header "2", then "0", "3", "3".
                if (categoryId.equals("1") && !isFirstAdded) {
                    child.put("Type", "0");
                    isFirstAdded = true;
                } else if (categoryId.equals("2")) {
                    assignIcon(child);
                    child.put("Type", "1");
                } else {
                    child.put("Type", "3");
                }
                dealList.add(child);
            }
        }
        // Wallet rows get a header with CategoryID "5" only when CensusCtWallet returned rows.
        // These maps are tagged in place, not copied.
        if (walletList.size() != 0) {
            HashMap<String, String> group = new HashMap<>();
            group.put("CategoryID", "5");
            group.put("Type", "2");
            dealList.add(group);
            for (HashMap<String, String> wallet : walletList) {
                wallet.put("Type", "4");
                dealList.add(wallet);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onTaskRun(int taskId) {
        String params;
        boolean isSucceed;

        params = RequestBuilder.monthBillQuery(UserSettings.getAccNum(),
                yearMonth, epId);
        isSucceed = presenter.sendRequest("GetDealSum", params);
        if (isSucceed) {
            params = RequestBuilder.monthStatementQuery(UserSettings.getAccNum(),
                    yearMonth, epId);
            // This request's outcome does not change the returned value, which depends only on
            // GetDealSum.
            if (presenter.sendRequest("CensusCtWallet", params)) {
                presenter.queryTables("CensusCtWallet", walletList);
            }
        }
        return isSucceed;
    }
}
