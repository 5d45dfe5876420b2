/*
 * Shows a paged, month-grouped list of card deals for the user's account or for one device, and
 * opens a detail page for a tapped deal. Task 1 asks GetDealRec for PAGE_SIZE records starting at
 * beginRecNum. On success, loadDealPage reformats the rows, merges them into the parallel groups
 * and children lists and expands every group. onCreate, pull-to-refresh and a returned filter all
 * restart from record 1 through reloadFirstPage, while the list's load-more callback fetches the
 * following page. Tapping a deal stores it in currentItem, currentMonth and payRecNum, then runs
 * detail task 2 to 5 by FeeCategory, and onTaskSuccess builds the detail Intent from those fields
 * and the reply.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.advice.ui.BindingExpandableListAdapter;
import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.callback.DismissListener;
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.widget.PinnedHeaderExpandableListView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class EpBill extends BaseActivity implements PageListener, ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener, DismissListener, PtrHandler,
        PinnedHeaderExpandableListView.OnHeaderUpdateListener {

    /**
     * Page size for the deal list. beginRecNum moves by this after every page, so the pages start at
     * records 1, 16, 31 and so on.
     */
    private static final int PAGE_SIZE = 15;

    private int beginRecNum = 1;            // 申请回话报文的起始记录序号
    private ApiHelper netHelper;            // 用于联网的ApiHelper对象
    private boolean loading;                // 表示当前是否正在申请回话报文，防止重复发送
    private String epId = "0";              // 要查看流水的设备ID
    private String typeNum = "-1";          // DealFilter选中的流水类型
    private PinnedHeaderExpandableListView listView;
    /**
     * Month rows, one map per month keyed by Month. The list at the same index of children holds
     * the deals shown under that month.
     */
    private ArrayList<HashMap<String, String>> groups;
    private ArrayList<ArrayList<HashMap<String, String>>> children;
    private BindingExpandableListAdapter adapter;
    private PtrClassicFrameLayout refreshLayout;

    private String currentMonth, payRecNum;                 // 点击流水时的月份
    /**
     * The deal row last tapped. putCommonExtras reads its Day, Time, Money, TypeName and EPName
     * when a detail reply arrives.
     */
    private HashMap<String, String> currentItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_bill);
        netHelper = new ApiHelper(this);            // 实例化ApiHelper对象
        netHelper.setTitle(getString(R.string.bill_page));
        listView = findViewById(R.id.my_deal_list);            // 获取ExpandableListView组件对象
        refreshLayout = findViewById(R.id.my_deal_refresh_layout);
        // This activity is the PtrHandler, so a pull on the layout runs checkCanDoRefresh and then
        // onRefreshBegin.
        refreshLayout.setPtrHandler(this);
        initAdapter();                              // 初始化ExpandableListView的adapter
        // The list calls onLoadMore when it needs another page.
        listView.setOnLoadingListener(this);
        // Request code 7 opens DealFilter, and onActivityResult reads the TypeNum it returns.
        findViewById(R.id.deal_filter_btn).setOnClickListener(v -> startActivityForResult(new Intent(this, DealFilter.class), 7));
        epId = getIntent().getStringExtra("EPID");  // 获取EPID
        // A missing or empty EPID becomes "0", which onGroupClick treats as the user's own account
        // rather than a device.
        if (null == epId || epId.equals("")) {
            epId = "0";
        }
        reloadFirstPage();                          // 申请回话报文
    }

    /**
     * 初始化ExpandableListView的adapter
     */
    private void initAdapter() {
        groups = new ArrayList<>();                 // 保存父项的数据
        children = new ArrayList<>();               // 保存子项的数据
        // 实例化BindingExpandableListAdapter对象
        adapter = new BindingExpandableListAdapter(this, groups, R.layout.my_deal_group_item,
                new String[] {"Month"}, new int[] {R.id.my_deal_group_item_month}, children,
                R.layout.my_deal_child_item,
                new String[] {"Day", "Time", "Icon", "TypeName", "EPName", "Money"},
                new int[] {R.id.my_deal_child_item_day, R.id.my_deal_child_item_time, R.id.my_deal_child_item_icon,
                        R.id.my_deal_child_item_type, R.id.my_deal_child_item_ep, R.id.my_deal_child_item_money});
        listView.setAdapter(adapter);               // 设置适配器
        listView.setOnGroupClickListener(this);     // 设置父项点击事件
        listView.setOnChildClickListener(this);     // 设置子项点击事件
        listView.setOnHeaderUpdateListener(this);
        // The pinned month header stays hidden until loadDealPage has shown a page.
        listView.setHeaderVisibility(false);
    }

    /**
     * 清空已有数据，从第一条记录重新申请回话报文
     */
    private void reloadFirstPage() {
        // The index must be reset before task 1 runs, because onTaskRun puts beginRecNum into
        // the request.
        beginRecNum = 1;
        groups.clear();
        children.clear();
        // Notifying right after clearing stops the adapter from drawing rows that are already
        // gone.
        adapter.notifyDataSetChanged();
        // The footer shows loading while task 1 runs. loadFinish in loadDealPage or loadError in
        // onTaskFailed ends it.
        listView.showFooterView();
        netHelper.runTaskWithAction(this, 1);
    }

    /**
     * Reads the GetDealRec reply left by task 1 into fresh lists: queryRows gives the month rows
     * and queryNested gives one deal list per month. fillMonthAndIcons pairs newGroups.get(i) with
     * newChildren.get(i).
     */
    private void loadDealPage() {
        // During a pull refresh the old rows are dropped before the merge, so the reply replaces
        // the list instead of being added to its end.
        if (refreshLayout.isRefreshing()) {
            groups.clear();
            children.clear();
        }
        ArrayList<HashMap<String, String>> newGroups = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> newChildren = new ArrayList<>();
        netHelper.queryRows("GetDealRec", newGroups);
        netHelper.queryNested("GetDealRec", newChildren);
        // Both lists must be non-empty to merge anything. An empty page still finishes loading and
        // still moves beginRecNum forward.
        if (0 != newGroups.size() && 0 != newChildren.size()) {
            // Months are formatted before the merge so that isSameMonthAsLast compares the new
            // Month with the stored one in the same YYYY-MM form.
            fillMonthAndIcons(newGroups, newChildren);
            mergeDealData(newGroups, newChildren);
            adapter.notifyDataSetChanged();
            // Every group is expanded after each page, including groups that were already shown.
            for (int index = 0; index < groups.size(); index ++) {
                listView.expandGroup(index);
            }
        }
        listView.loadFinish();
        listView.setHeaderVisibility(true);
        // beginRecNum advances even for an empty page. onLoadMore compares it with AllRecSum to
        // decide whether to stop paging.
        beginRecNum += PAGE_SIZE;
    }

    /**
     * Rewrites each group's Month from its first six characters, so a YYYYMM value becomes
     * YYYY-MM. A shorter value makes substring throw. Each deal gets an Icon holding a drawable id
     * as a string: a Money starting with "-" picks my_deal_expand_icon, and any other value picks
     * my_deal_store_icon. newChildren must hold at least as many lists as newGroups has rows.
     */
    private void fillMonthAndIcons(ArrayList<HashMap<String, String>> newGroups,
                             ArrayList<ArrayList<HashMap<String, String>>> newChildren) {
        for (int i = 0; i < newGroups.size(); i ++) {
            ArrayList<HashMap<String, String>> newChild = newChildren.get(i);
            String month = newGroups.get(i).get("Month");
            month = month.substring(0, 4) + "-" + month.substring(4, 6);
            newGroups.get(i).put("Month", month);
            for (int j = 0; j < newChild.size(); j ++) {
                HashMap<String, String> tempItem = newChild.get(j);
                int resId = tempItem.get("Money").startsWith("-") ? R.drawable.my_deal_expand_icon
                        : R.drawable.my_deal_store_icon;
                tempItem.put("Icon", String.valueOf(resId));
            }
        }
    }

    /**
     * Appends the new month rows to groups. When the first new month equals the last stored month,
     * that row is skipped and true is returned, so mergeDealData adds its deals to the existing
     * last group. Example: stored months A, B and new months B, C leave groups A, B, C and return
     * true.
     */
    private boolean appendNewRecords(ArrayList<HashMap<String, String>> newGroups) {
        boolean merged = false;
        int index = 0;
        if (isSameMonthAsLast(newGroups)) {
            merged = true;
            index = 1;
        }
        for (; index < newGroups.size(); index ++) {
            groups.add(newGroups.get(index));
        }
        return merged;
    }

    /**
     * Returns false when either list is empty. Otherwise it compares the Month of the last stored
     * group with the Month of the first new group.
     */
    private boolean isSameMonthAsLast(ArrayList<HashMap<String, String>> newGroups) {
        if (groups.size() == 0 || newGroups.size() == 0) {
            return false;
        }
        String lastMonth = groups.get(groups.size() - 1).get("Month");
        String newFirstMonth = newGroups.get(0).get("Month");
        return lastMonth.equals(newFirstMonth);
    }

    /**
     * Adds the new deal lists in step with the month rows. If the first new month was folded into
     * the last stored group, its deals join children's last list and only the remaining lists are
     * appended. Otherwise every new list is appended as it is. For stored A, B and new B, C, the
     * new B deals join B's list and C's list becomes the third.
     */
    private void mergeDealData(ArrayList<HashMap<String, String>> newGroups,
                               ArrayList<ArrayList<HashMap<String, String>>> newChildren) {
        boolean lastMerged = appendNewRecords(newGroups);
        for (int i = 0; i < newChildren.size(); i ++) {
            if (i == 0 && lastMerged) {
                children.get(children.size() - 1).addAll(newChildren.get(0));
                continue;
            }
            children.add(newChildren.get(i));
        }
    }

    // 任务号：1 流水列表，2 消费详情，3 充值详情，4 补助详情，5 转账详情
    @Override
    public boolean onTaskRun(int task) {
        String request = "";
        boolean success = false;
        switch (task) {
            case 1: {
                // loading makes onLoadMore return at once until a success or failure callback
                // clears it, so no second page request is queued.
                loading = true;
                // The request carries the start record (beginRecNum) and the page size (PAGE_SIZE) as
                // strings.
                request = RequestBuilder.cardRecordQuery(UserSettings.getAccNum(), "0", epId, "0",
                        typeNum, beginRecNum + "", PAGE_SIZE + "");
                success = netHelper.sendRequest("GetDealRec", request);
                break;
            }
            // Tasks 2 to 5 all send payRecNum, which onChildClick set, and differ only in the
            // service name.
            case 3: {
                request = RequestBuilder.payRecordQuery(payRecNum);
                success = netHelper.sendRequest("GetRechargeDetail", request);
                break;
            }
            case 2: {
                request = RequestBuilder.payRecordQuery(payRecNum);
                success = netHelper.sendRequest("GetConsumptionDetail", request);
                break;
            }
            case 4: {
                request = RequestBuilder.payRecordQuery(payRecNum);
                success = netHelper.sendRequest("GetSubsidyDetail", request);
                break;
            }
            case 5: {
                request = RequestBuilder.payRecordQuery(payRecNum);
                success = netHelper.sendRequest("GetTransferDetail", request);
                break;
            }
        }
        // An unknown task number sends nothing and returns false.
        return success;
    }

    @Override
    public void onTaskSuccess(int task) {
        // The page is merged first. The pull-refresh header is then closed and loading is cleared
        // so the next page can be asked for.
        if (task == 1) {
            loadDealPage();
            refreshLayout.refreshComplete();
            loading = false;
            return;
        }
        Intent intent = new Intent();
        // The shared fields come from currentItem before the switch, and each case adds the fields
        // of its own reply.
        putCommonExtras(intent);
        switch (task) {
            case 3: {
                intent.setClass(this, RechargeDetail.class);
                putRechargeExtras(intent);
                break;
            }
            case 2: {
                intent.setClass(this, ConsumeDetail.class);
                putConsumeExtras(intent);
                break;
            }
            case 4: {
                intent.setClass(this, SubsidyDetail.class);
                putSubsidyExtras(intent);
                break;
            }
            case 5: {
                intent.setClass(this, TransferDetail.class);
                putTransferExtras(intent);
                break;
            }
            // Any other task number opens nothing.
            default: {
                return;
            }
        }
        startActivity(intent);
    }

    @Override
    public void onTaskFailed(int task) {
        // The progress dialog is hidden whatever the task.
        netHelper.hideProgressDialog();
        if (task == 1) {
            refreshLayout.refreshComplete();
            // For the list, netHelper's error text goes to the list footer and loading is cleared.
            // beginRecNum is left unchanged, so a later onLoadMore asks for the same page again.
            listView.loadError(netHelper.getMsg());
            loading = false;
            return;
        }
        netHelper.showResponseMessage();
    }

    /**
     * Builds the Time extra by removing every occurrence of Day's last character and then joining
     * currentMonth, a dash, the rest of Day, a space and the deal's Time. For example, Month
     * "YYYY-MM", Day "05X" and Time "hh:mm" give "YYYY-MM-05 hh:mm".
     */
    private void putCommonExtras(Intent intent) {
        String localDate = currentItem.get("Day");
        String day = localDate.replace(localDate.charAt(localDate.length() - 1) + "", "");
        intent.putExtra("Time", currentMonth + "-" + day + " " + currentItem.get("Time"));
        intent.putExtra("Money", currentItem.get("Money"));
        intent.putExtra("TypeName", currentItem.get("TypeName"));
        intent.putExtra("EPName", currentItem.get("EPName"));
    }

    /**
     * Copies the wallet, bank card and interface type fields of the GetRechargeDetail reply into
     * the Intent under the same keys.
     */
    private void putRechargeExtras(Intent intent) {
        String walletName = netHelper.getResponseField("GetRechargeDetail", "WalletName");
        String walletMoney = netHelper.getResponseField("GetRechargeDetail", "WalletMoney");
        String bankName = netHelper.getResponseField("GetRechargeDetail", "BankName");
        String bankCardNum = netHelper.getResponseField("GetRechargeDetail", "BankCardNum");
        String transInterfaceType = netHelper.getResponseField("GetRechargeDetail", "TransInterfaceType");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("BankName", bankName);
        intent.putExtra("BankCardNum", bankCardNum);
        intent.putExtra("TransInterfaceType", transInterfaceType);
    }

    /**
     * Copies the wallet, device and business fields of the GetConsumptionDetail reply under the
     * same keys.
     */
    private void putConsumeExtras(Intent intent) {
        String walletName = netHelper.getResponseField("GetConsumptionDetail", "WalletName");
        String walletMoney = netHelper.getResponseField("GetConsumptionDetail", "WalletMoney");
        String deviceName = netHelper.getResponseField("GetConsumptionDetail", "DeviceName");
        String businessName = netHelper.getResponseField("GetConsumptionDetail", "BusinessName");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("DeviceName", deviceName);
        intent.putExtra("BusinessName", businessName);
    }

    /**
     * Copies the wallet, batch and status fields of the GetSubsidyDetail reply under the same
     * keys.
     */
    private void putSubsidyExtras(Intent intent) {
        String walletName = netHelper.getResponseField("GetSubsidyDetail", "WalletName");
        String walletMoney = netHelper.getResponseField("GetSubsidyDetail", "WalletMoney");
        String batchNum = netHelper.getResponseField("GetSubsidyDetail", "BatchNum");
        String status = netHelper.getResponseField("GetSubsidyDetail", "Status");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("BatchNum", batchNum);
        intent.putExtra("Status", status);
    }

    /**
     * Copies the wallet and account name fields of the GetTransferDetail reply under the same
     * keys.
     */
    private void putTransferExtras(Intent intent) {
        String walletName = netHelper.getResponseField("GetTransferDetail", "WalletName");
        String walletMoney = netHelper.getResponseField("GetTransferDetail", "WalletMoney");
        String accName = netHelper.getResponseField("GetTransferDetail", "AccName");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("AccName", accName);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // The tapped deal, its group's formatted month and its PayRecNum are kept in fields
        // because the detail task runs later, and onTaskRun and onTaskSuccess read them there.
        ArrayList<HashMap<String, String>> child = children.get(groupPosition);
        currentItem = child.get(childPosition);
        String feeCategory = currentItem.get("FeeCategory");
        currentMonth = groups.get(groupPosition).get("Month");
        payRecNum = currentItem.get("PayRecNum");
        openFeeDetail(feeCategory);
        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Opens the month statistics page with request code 6, passing EPID and the group's
        // formatted Month.
        Intent intent = new Intent(this, DealStatistics.class);
        intent.putExtra("EPID", epId);
        intent.putExtra("Month", groups.get(groupPosition).get("Month"));
        String cardAccNum, accType;
        // 未指定设备时按本人账号统计（AccType为1），否则按设备ID统计（AccType为2）
        if (epId.equals("0")) {
            cardAccNum = UserSettings.getAccNum();
            accType = "1";
        } else {
            cardAccNum = epId;
            accType = "2";
        }
        intent.putExtra("CardAccNum", cardAccNum);
        intent.putExtra("AccType", accType);
        intent.putExtra("Month", groups.get(groupPosition).get("Month"));
        startActivityForResult(intent, 6);     // 进入流水统计页面
        return true;
    }

    // 根据流水类别查询对应的详情
    private void openFeeDetail(String feeCategory) {
        // FeeCategory 1 to 4 map to tasks 2 to 5, which are consume, recharge, subsidy and
        // transfer. Any other value starts no request, so the tap does nothing.
        switch (feeCategory) {
            case "1": {
                netHelper.runTaskWithAction(this, 2);
                break;
            }
            case "2": {
                netHelper.runTaskWithAction(this, 3);
                break;
            }
            case "3": {
                netHelper.runTaskWithAction(this, 4);
                break;
            }
            case "4": {
                netHelper.runTaskWithAction(this, 5);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data changes nothing.
        if (null == data) {
            return;
        }
        // Any result with data, whichever request code it answers, replaces typeNum with its
        // TypeNum extra. The list then restarts from record 1 with the header hidden.
        typeNum = data.getStringExtra("TypeNum");
        listView.setHeaderVisibility(false);
        reloadFirstPage();
    }

    /**
     * Asks for the next page unless one is already loading. AllRecSum comes from the latest
     * GetDealRec response. With AllRecSum 20, beginRecNum 16 loads one more page and beginRecNum 31
     * stops. With no total (no reply yet, or the last one refused), the page is asked for again.
     */
    @Override
    public void onLoadMore() {
        if (loading) {
            return;
        }
        String recordNum = netHelper.getResponseField("GetDealRec", "AllRecSum");
        if (recordNum != null && Integer.parseInt(recordNum) < beginRecNum) {
            listView.loadFinish();
            return;
        }
        // loading is set here as well as in task 1, so a second call before the task starts
        // returns at once.
        loading = true;
        netHelper.runTaskWithAction(this, 1);
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // A pull starts a refresh only when the library's default check finds the content can be
        // pulled down.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // A pull reloads from record 1. refreshComplete in onTaskSuccess or onTaskFailed closes
        // the header.
        reloadFirstPage();
    }

    @Override
    public View getPinnedHeader() {
        // The header reuses the group row layout. The decor view is passed as the parent only for
        // layout parameters, and attachToRoot is false, so the view is not added to the window.
        View headerView = LayoutInflater.from(this)
                .inflate(R.layout.my_deal_group_item, (ViewGroup) this.getWindow().getDecorView().getRootView(), false);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return headerView;
    }

    @Override
    public void updatePinnedHeader(View headerView, int groupPosition) {
        // Nothing is drawn while there are no groups, for instance right after reloadFirstPage
        // clears them.
        if (groups == null || groups.size() == 0) {
            return;
        }
        TextView month = headerView.findViewById(R.id.my_deal_group_item_month);
        month.setText(groups.get(groupPosition).get("Month"));
    }
}
