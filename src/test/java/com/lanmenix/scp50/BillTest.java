package com.lanmenix.scp50;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.api.ApiHelper;
import app.data.UserSettings;
import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.widget.PinnedHeaderExpandableListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22-24: the bill list of a card, the four detail screens and a month's statistics. */
public class BillTest extends AppTestBase {

    /** Job 22: two pages of the card's 24 records in month groups (the split month joined), then one type. */
    @Test
    public void billListPagesByMonthAndFiltersByType() {
        EpBill bill = openBill();
        ExpandableListView list = bill.findViewById(R.id.my_deal_list);
        waitFor(() -> shown(list).equals(expected(null)));   // the second page comes as the list scrolls to its end
        assertTrue(screenText(bill).contains("01日\n09:10\n现金充值\n校园卡\n300.00"));
        assertEquals("2026-09", pinnedMonth(list));

        click(bill, R.id.deal_filter_btn);
        ShadowActivity.IntentForResult asked = shadowOf(bill).getNextStartedActivityForResult();
        DealFilter filter = Robolectric.buildActivity(DealFilter.class, asked.intent).setup().get();
        click(filter, R.id.my_deal_filter_recharge);
        assertTrue(filter.isFinishing());
        shadowOf(bill).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        waitFor(() -> shown(list).equals(expected("2")));
        assertEquals(4, shown(list).values().stream().mapToInt(List::size).sum());
    }

    /** Opened while the server is out of reach, the list shows its end before any total has come: it asks again. */
    @Test
    public void billListAsksAgainWhenItsFirstPageFailed() {
        Main main = signIn("1001", "123456");
        UserSettings.setServerAddress("http://127.0.0.1:9/easytong_app");
        ActivityController<EpBill> bill = Robolectric.buildActivity(EpBill.class, new Intent(main, EpBill.class).putExtra("EPID", "3")).create().start().resume();
        ExpandableListView list = bill.get().findViewById(R.id.my_deal_list);
        TextView footer = list.getAdapter().getView(0, null, list).findViewById(R.id.list_footer_msg);
        // the failure is shown before the list is first laid out
        waitFor(() -> !footer.getText().toString().equals(main.getString(R.string.is_loading)));
        UserSettings.setServerAddress(server.baseUrl());
        bill.visible();
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);
    }

    /** Job 23: a row of each kind opens its detail screen with the record's fields. */
    @Test
    public void eachDealKindOpensItsDetail() {
        EpBill bill = openBill();
        ExpandableListView list = bill.findViewById(R.id.my_deal_list);
        String consume = detail(bill, list, "2026-12-12 18:00", ConsumeDetail.class);
        assertFields(consume, "扫码消费", "-28.90", "主钱包", "超市收银台", "校园超市", "校园卡");
        String recharge = detail(bill, list, "2026-12-02 10:20", RechargeDetail.class);
        assertFields(recharge, "银行卡充值", "100.00", "中国建设银行", "6217 **** **** 0123", "银行卡转账");
        String subsidy = detail(bill, list, "2026-12-10 08:00", SubsidyDetail.class);
        assertFields(subsidy, "补助发放", "补助钱包", "202612", "已领取");
        String transfer = detail(bill, list, "2026-11-18 13:14", TransferDetail.class);
        assertFields(transfer, "扫码转账", "-20.00", "王五");
        for (String[] d : new String[][] {{consume, "2026-12-12 18:00"}, {recharge, "2026-12-02 10:20"},
                {subsidy, "2026-12-10 08:00"}, {transfer, "2026-11-18 13:14"}})
            assertFields(d[0], d[1], deal(d[1]).get("Balance"));
    }

    /** Job 24: a month header opens its statistics: per-category totals, the pie's legend, the count wallet, dividers above the groups. */
    @Test
    public void monthStatisticsSumToServerTotals() {
        EpBill bill = openBill();
        ExpandableListView list = bill.findViewById(R.id.my_deal_list);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 0);
        ShadowActivity.IntentForResult asked = shadowOf(bill).getNextStartedActivityForResult();
        DealStatistics stats = Robolectric.buildActivity(DealStatistics.class, asked.intent).setup().get();
        RecyclerView sums = stats.findViewById(R.id.deal_statistics_list);
        waitFor(() -> sums.getAdapter().getItemCount() > 0);
        sums.measure(0, 0);
        sums.layout(0, 0, 1080, 20000);   // a tall list, so every row is laid out and shown
        String text = screenText(stats);
        assertTrue(text, text.contains("11\n月\n2026"));
        for (String category : new String[] {"1", "2", "3", "4"})
            assertTrue(category + ": " + text, text.contains(total("2026-11", category)));
        assertTrue(text, text.contains("超市消费"));   // the legend: the first item shows only there
        assertTrue(text, text.contains("淋浴次数\n已用次数：\n1\n / \n2"));

        // Scrolled past the pie: each group header still has its divider in the gap above it.
        sums.layout(0, 0, 1080, 400);
        sums.scrollBy(0, 320);
        Bitmap shot = Bitmap.createBitmap(1080, 400, Bitmap.Config.ARGB_8888);
        sums.draw(new Canvas(shot));
        for (int i = 0; i < sums.getChildCount(); i++) {
            View row = sums.getChildAt(i);
            if (sums.getChildViewHolder(row).getItemViewType() == 2)
                assertEquals("row " + i, 0xFFDDDDDD, shot.getPixel(540, row.getTop() - 1));
        }
    }

    /** Job 24: a month's reply whose first category has no items still yields the next category's items, as the second row's. */
    @Test
    public void aCategoryWithoutItemsKeepsTheNextCategorysItems() {
        UserSettings.saveReqResult("GetDealSum", "<Response><Code>1</Code><Msg>ok</Msg>"
                + "<Row><CategoryID>1</CategoryID><TotalMoney>0.00</TotalMoney></Row>"
                + "<Row><CategoryID>2</CategoryID><TotalMoney>100.00</TotalMoney>"
                + "<Table><TypeName>银行卡充值</TypeName><Money>100.00</Money></Table></Row></Response>");
        ApiHelper helper = new ApiHelper(RuntimeEnvironment.getApplication());   // read as DealStatistics reads it
        ArrayList<ArrayList<HashMap<String, String>>> items = new ArrayList<>();
        helper.queryNested("GetDealSum", items);
        assertEquals(2, items.size());
        assertTrue(items.get(0).isEmpty());
        assertEquals("100.00", items.get(1).get(0).get("Money"));
    }

    // ---- helpers ----

    private EpBill openBill() {
        Main main = signIn("1001", "123456");
        // As CardDetail's bill control builds it, for the campus card (EPID 3).
        Intent intent = new Intent(main, EpBill.class).putExtra("EPID", "3");
        EpBill bill = Robolectric.buildActivity(EpBill.class, intent).setup().get();
        ExpandableListView list = bill.findViewById(R.id.my_deal_list);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();   // Main's permission request
        return bill;
    }

    /** The list as shown: each month header with its rows' PayRecNums. Scrolls to the end, as a user would. */
    private static Map<String, List<String>> shown(ExpandableListView list) {
        Map<String, List<String>> shown = new LinkedHashMap<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            List<String> rows = new ArrayList<>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                rows.add(((Map<?, ?>) adapter.getChild(g, c)).get("PayRecNum").toString());
            shown.put(((Map<?, ?>) adapter.getGroup(g)).get("Month").toString(), rows);
        }
        list.setSelection(list.getCount() - 2);   // the last row: the footer below it is not selectable
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** The server's deals of account 1001's campus card (of one fee category, or all), newest first, by month. */
    private Map<String, List<String>> expected(String category) {
        List<Map<String, String>> deals = deals();
        deals.sort((a, b) -> b.get("Time").compareTo(a.get("Time")));
        Map<String, List<String>> months = new LinkedHashMap<>();
        for (Map<String, String> d : deals)
            if (category == null || category.equals(category(d)))
                months.computeIfAbsent(d.get("Time").substring(0, 7), k -> new ArrayList<>()).add(d.get("PayRecNum"));
        return months;
    }

    private List<Map<String, String>> deals() {
        List<Map<String, String>> deals = server.records("deal");
        deals.removeIf(d -> !d.get("AccNum").equals("1001") || !d.get("EPID").equals("3"));
        return deals;
    }

    private Map<String, String> deal(String minute) {
        return deals().stream().filter(d -> d.get("Time").startsWith(minute)).findFirst().get();
    }

    private String category(Map<String, String> deal) {
        return server.records("type").stream().filter(t -> t.get("TypeNum").equals(deal.get("TypeNum")))
                .findFirst().get().get("FeeCategory");
    }

    /** The sum of the month's amounts of that category in yuan wallets, as the server holds them. */
    private String total(String month, String category) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, String> d : deals()) {
            boolean yuan = server.records("wallet").stream().anyMatch(w -> w.get("CardAccNum").equals(d.get("CardAccNum"))
                    && w.get("WalletNum").equals(d.get("WalletNum")) && w.get("Unit").equals("元"));
            if (yuan && d.get("Time").startsWith(month) && category.equals(category(d)))
                sum = sum.add(new BigDecimal(d.get("Money")).abs());
        }
        return sum.setScale(2).toPlainString();
    }

    /** Taps the row of that minute and returns the text of the detail screen it opens. */
    private static String detail(EpBill bill, ExpandableListView list, String minute,
                                 Class<? extends Activity> screen) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Map<?, ?> row = (Map<?, ?>) adapter.getChild(g, c);
                String month = ((Map<?, ?>) adapter.getGroup(g)).get("Month").toString();
                if (!(month + "-" + row.get("Day").toString().substring(0, 2) + " " + row.get("Time")).equals(minute))
                    continue;
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                return screenText(next(screen));
            }
        throw new AssertionError("no row at " + minute);
    }

    /** The month the list's pinned header shows. */
    private static String pinnedMonth(ExpandableListView list) {
        try {
            Field header = PinnedHeaderExpandableListView.class.getDeclaredField("headerView");
            header.setAccessible(true);
            return ((TextView) ((View) header.get(list)).findViewById(R.id.my_deal_group_item_month)).getText().toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void assertFields(String text, String... fields) {
        for (String field : fields) assertTrue(field + " in\n" + text, text.contains(field));
    }
}
