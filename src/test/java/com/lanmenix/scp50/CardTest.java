package com.lanmenix.scp50;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.UserSettings;
import com.lanmenix.easytong.xibeishida.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Card detail, card package, applying for cards, application records and card authority (JOBS.md 25-29). */
public class CardTest extends AppTestBase {


    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /** Job 25: CardDetail sets another card as default, then deletes the card that was default. */
    @Test
    public void cardDetailSetsDefaultAndDeletes() {
        CardPackage pack = openPackage(home());
        CardDetail water = cardDetail(pack, 1);
        assertTrue(screenText(water).startsWith("水电卡"));
        // while the server cannot be reached, the phone keeps the server's default
        UserSettings.setServerAddress("http://127.0.0.1:9/easytong_app");
        click(water, R.id.card_detail_opt);
        dialogClick(R.id.card_package_dialog_show);
        dialogClick(R.id.common_alert_dialog_confirm);
        waitFor(() -> water.getString(R.string.can_not_connect_to_server).equals(toast()));
        assertEquals("3", UserSettings.getDefaultCard());
        UserSettings.setServerAddress(server.baseUrl());
        click(water, R.id.card_detail_opt);
        dialogClick(R.id.card_package_dialog_show);
        dialogClick(R.id.common_alert_dialog_confirm);
        waitFor(() -> "5".equals(UserSettings.getDefaultCard()));   // stored once the server has taken it
        assertEquals("1", pkg("5").get("IsDefault"));
        assertEquals("0", pkg("3").get("IsDefault"));

        CardDetail campus = cardDetail(pack, 0);
        click(campus, R.id.card_detail_opt);
        dialogClick(R.id.card_package_dialog_delete);
        dialogClick(R.id.common_alert_dialog_confirm);
        SuccessActivity done = open(SuccessActivity.class);
        assertTrue(screenText(done).contains("删除卡片申请已提交"));
        click(done, R.id.success_back);
        assertTrue(campus.isFinishing());
        assertEquals(Arrays.asList("5"), serverPackage());
    }

    /**
     * Job 26: the home tab's button opens the package; a long press deletes a card, which then
     * leaves the list and, once the server no longer lists it, the stored package too.
     */
    @Test
    public void packageDeletesCardByLongPress() {
        Main main = home();
        CardPackage pack = openPackage(main);
        assertEquals(Arrays.asList("3", "5"), epids(pack));
        ListView list = pack.findViewById(R.id.card_package_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        dialogClick(R.id.common_alert_dialog_confirm);
        SuccessActivity done = open(SuccessActivity.class);
        click(done, R.id.success_back);
        comeBack(pack);
        waitFor(() -> epids(pack).equals(Arrays.asList("3")));
        assertEquals(Arrays.asList("3"), serverPackage());
        // What the package screen shows first when it opens again.
        assertEquals("[3]", storedPackage().toString());
    }

    /** Job 27: the card mall lists the types one may apply for; one is approved at once, a searched one waits. */
    @Test
    public void applyForCards() {
        CardPackage pack = openPackage(home());
        AddEpCard mall;
        synchronized (server) { // the stand-in answers once the mall is laid out, as over a real network
            ((ListView) pack.findViewById(R.id.card_package_list)).performItemClick(null, 2, 0);
            mall = open(AddEpCard.class);
        }
        waitFor(() -> screenText(mall).contains("校车乘车卡") && UserSettings.loadCardPicVersion("9") == 1);
        assertEquals(3, itemCount(mall));
        assertTrue(screenText(mall).contains("图书借阅卡\n体育场馆卡\n校车乘车卡"));

        ApplyEpCard apply = applyScreen(mall, "体育场馆卡");
        assertTrue(screenText(apply).contains("620102200305201234"));
        click(apply, R.id.apply_ep_card_apply);
        SuccessActivity done = open(SuccessActivity.class);
        assertTrue(screenText(done).contains("开卡成功"));
        assertNotNull(pkg("8"));
        click(done, R.id.success_back);
        assertTrue(apply.isFinishing());

        click(mall, R.id.add_ep_card_search);
        SearchEPs search = open(SearchEPs.class);
        EditText keyword = search.findViewById(R.id.search_eps_condition);
        keyword.setText("校车");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> screenText(search).contains("校车乘车卡"));
        assertEquals(1, itemCount(search));
        ApplyEpCard bus = applyScreen(search, "校车乘车卡");
        click(bus, R.id.apply_ep_card_apply);
        assertTrue(screenText(open(SuccessActivity.class)).contains("申请已提交，请等待审核"));
        assertEquals("3", application("9").get("Auditing"));
        assertEquals(null, pkg("9"));
    }

    /** Job 28: the records offer re-applying for a refused card, and withdrawing the pending application. */
    @Test
    public void recordsReapplyAndWithdraw() {
        CardPackage pack = openPackage(home());
        click(pack, R.id.card_package_apply_record);
        CPRecord records = open(CPRecord.class);
        waitFor(() -> screenText(records).contains("审核未通过\n重新申请\n请补交借阅证明"));

        clickText(records, "重新申请");
        ApplyEpCard apply = open(ApplyEpCard.class);
        assertTrue(screenText(apply).contains("图书借阅卡"));
        click(apply, R.id.apply_ep_card_apply);
        click(open(SuccessActivity.class), R.id.success_back);
        comeBack(records);
        waitFor(() -> screenText(records).contains("图书借阅卡\n审核中\n撤回"));

        clickText(records, "撤回");
        dialogClick(R.id.common_alert_dialog_confirm);
        SuccessActivity done = open(SuccessActivity.class);
        // The adapter takes this text from the application's resources, in the device's language.
        assertTrue(screenText(done).contains(RuntimeEnvironment.getApplication().getString(R.string.withdraw_success)));
        assertEquals(null, application("7"));
        click(done, R.id.success_back);
        comeBack(records);
        waitFor(() -> !screenText(records).contains("图书借阅卡"));
    }

    /** Job 28: a withdrawal confirmed as the user scrolls on to rows not shown before ends without its progress dialog. */
    @Test
    public void withdrawalWhileTheListScrolls() throws IOException {
        StringBuilder more = new StringBuilder();
        for (int i = 1; i <= 8; i++)
            more.append(String.format("ep|EPID=%d|EPName=测试卡%02d|IsAuto=0|PicVersion=1|Color=607D8B%n", 100 + i, i))
                .append(String.format("apply|AccNum=1001|EPID=%d|Auditing=3|Reason=|Time=2026-12-%02d 10:00:00%n", 100 + i, i));
        serveWith(t -> t + more);
        CPRecord records = build(CPRecord.class, new Intent(home(), CPRecord.class));
        ListView list = records.findViewById(R.id.cp_record_list);
        waitFor(() -> rows(list) == 9);
        settle();   // the pictures of the rows shown
        clickText(records, "撤回");
        dialogClick(R.id.common_alert_dialog_confirm);
        Dialog progress = ShadowDialog.getLatestDialog();
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < rows.getCount(); i++) rows.getView(i, null, list);
        open(SuccessActivity.class);
        assertEquals(8, server.records("apply").stream().filter(a -> a.get("AccNum").equals("1001")).count());
        assertFalse(progress.isShowing());
    }

    /** Job 29: the home tab's authority cell shows where the default card pays (with business photos) and which doors it opens. */
    @Test
    public void cardAuthority() throws IOException {
        serveWith(t -> t + "business|BusinessNum=15|BusinessName=打印店|EPIDs=3|PhotoVersion=1\n");   // the server has no photo of it
        Main main = home();
        clickText(main, "应用权限");
        CardAuthority authority = open(CardAuthority.class);
        ListView consume = authority.findViewById(R.id.consume_authority_list);
        waitFor(() -> screenText(authority).contains("第一食堂\n第二食堂\n校园超市\n学生浴室"));
        waitFor(() -> UserSettings.loadBusinessPhotoVersion("13") == 2 && photoShown(consume, 2));
        assertFalse(screenText(authority).contains("水电服务中心"));
        settle();   // the print shop's photo request fails: the list stays loaded, with no message
        assertEquals(View.GONE, consume.findViewById(R.id.list_footer_msg).getVisibility());
        // A row recycled from the supermarket to the print shop shows no supermarket photo.
        ListAdapter rows = ((HeaderViewListAdapter) consume.getAdapter()).getWrappedAdapter();
        View row = rows.getView(2, null, consume);
        assertTrue(photo(row));
        assertFalse(photo(rows.getView(4, row, consume)));

        click(authority, R.id.card_authority_door);
        waitFor(() -> screenText(authority).contains("学生公寓5号楼\n全天\n图书馆\n07:00-22:30"));
    }

    /**
     * The rules the pages rest on: the default card cannot be deleted and offers no "set default",
     * a pending application cannot be made twice, and a card without doors says so.
     */
    @Test
    public void refusals() {
        Main main = home();
        CardDetail campus = cardDetail(openPackage(main), 0);
        click(campus, R.id.card_detail_opt);
        assertFalse(screenText(ShadowDialog.getLatestDialog()).contains("设为默认卡"));
        dialogClick(R.id.card_package_dialog_delete);
        dialogClick(R.id.common_alert_dialog_confirm);
        waitFor(() -> "默认卡不能删除".equals(toast()));
        assertFalse(campus.isFinishing());
        assertEquals(Arrays.asList("3", "5"), serverPackage());

        Intent bus = new Intent(main, ApplyEpCard.class).putExtra("EPID", "9").putExtra("EPName", "校车乘车卡");
        click(build(ApplyEpCard.class, bus), R.id.apply_ep_card_apply);
        open(SuccessActivity.class);
        click(build(ApplyEpCard.class, bus), R.id.apply_ep_card_apply);
        waitFor(() -> "申请正在审核中".equals(toast()));
        assertEquals(1, server.records("apply").stream().filter(a -> a.get("EPID").equals("9")).count());

        CardAuthority water = build(CardAuthority.class, new Intent(main, CardAuthority.class).putExtra("EPID", "5"));
        waitFor(() -> screenText(water).contains("水电服务中心"));
        click(water, R.id.card_authority_door);
        waitFor(() -> screenText(water).contains("该卡没有门禁权限"));
    }

    /** Longer lists load page after page: 16 applications (15 + 1) and 21 doors (20 + 1), each once. */
    @Test
    public void pagesAppendToTheEnd() throws IOException {
        StringBuilder more = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            more.append(String.format("ep|EPID=%d|EPName=测试卡%02d|IsAuto=0|PicVersion=1|Color=607D8B%n", 100 + i, i));
            more.append(String.format("apply|AccNum=1001|EPID=%d|Auditing=3|Reason=|Time=2026-12-%02d 10:00:00%n", 100 + i, i));
        }
        for (int i = 1; i <= 19; i++) more.append(String.format("door|AccNum=1001|EPID=3|DoorName=实验楼%02d|Period=全天|DeviceNum=DX%d%n", i, i));
        serveWith(t -> t + more);

        Main main = home();
        CPRecord records = build(CPRecord.class, new Intent(main, CPRecord.class));
        ListView list = records.findViewById(R.id.cp_record_list);
        waitFor(() -> rows(list) == 15);
        // a next page that fails keeps the rows shown, and is asked for again at the next end
        UserSettings.setServerAddress("http://127.0.0.1:9/easytong_app");
        scrollToEnd(list);
        waitFor(() -> !screenText(records).contains(records.getString(R.string.is_loading)));
        assertEquals(15, rows(list));
        UserSettings.setServerAddress(server.baseUrl());
        list.setSelection(0);
        waitFor(() -> list.getLastVisiblePosition() < list.getCount() - 1);
        scrollToEnd(list);
        waitFor(() -> rows(list) == 16);
        List<String> names = new ArrayList<>();
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < 16; i++)
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.cp_record_item_name)).getText().toString());
        assertEquals(16, names.stream().distinct().count());
        assertEquals("图书借阅卡", names.get(15));

        CardAuthority authority = build(CardAuthority.class, new Intent(main, CardAuthority.class).putExtra("EPID", "3"));
        click(authority, R.id.card_authority_door);
        ListView doors = authority.findViewById(R.id.door_authority_list);
        waitFor(() -> rows(doors) == 20);
        scrollToEnd(doors);
        waitFor(() -> rows(doors) == 21);
        scrollToEnd(doors);
        waitFor(() -> screenText(authority).contains("实验楼19"));
    }

    // ---- helpers ----

    /** Signs in as 1001 and shows the campus-card tab once it has taken the server's default card. */
    private Main home() {
        Main main = signIn("1001", "123456");
        ((ViewPager) main.findViewById(R.id.main_pages)).setCurrentItem(3, false);
        waitFor(() -> screenText(main).contains("应用权限") && "3".equals(UserSettings.getDefaultCard()));
        return main;
    }

    /** Taps the home tab's card-package button and waits for the server's package list and the replies to its other requests. */
    private CardPackage openPackage(Main main) {
        click(main, R.id.campus_card_campus_card_package);
        CardPackage pack = open(CardPackage.class);
        waitFor(() -> epids(pack).equals(serverPackage()));
        awaitReplies();
        return pack;
    }

    private CardDetail cardDetail(CardPackage pack, int position) {
        ((ListView) pack.findViewById(R.id.card_package_list)).performItemClick(null, position, 0);
        return open(CardDetail.class);
    }

    /** Taps a card of the mall's grid. */
    private ApplyEpCard applyScreen(Activity mall, String name) {
        clickText(mall, name);
        return open(ApplyEpCard.class);
    }

    /** The next screen the app starts, passing over the permission requests Main's other tabs make meanwhile. */
    private <T extends Activity> T open(Class<T> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] started = new Intent[1];
        waitFor(() -> {
            started[0] = app.getNextStartedActivity();
            return started[0] != null && started[0].getComponent() != null;
        });
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return build(type, started[0]);
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** The user comes back to a screen from the one it opened. */
    private void comeBack(Activity screen) {
        screens.get(screen).pause().resume();
    }

    /** The EPIDs the package screen lists. */
    private static List<String> epids(CardPackage pack) {
        ListAdapter adapter = ((HeaderViewListAdapter) ((ListView) pack.findViewById(R.id.card_package_list)).getAdapter()).getWrappedAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((Map<?, ?>) adapter.getItem(i)).get("EPID").toString());
        return ids;
    }

    private static List<String> storedPackage() {
        List<String> ids = new ArrayList<>();
        for (HashMap<String, String> p : UserSettings.loadPackages()) ids.add(p.get("EPID"));
        return ids;
    }

    private List<String> serverPackage() {
        List<String> ids = new ArrayList<>();
        for (Map<String, String> p : server.records("package")) if (p.get("AccNum").equals("1001")) ids.add(p.get("EPID"));
        return ids;
    }

    private Map<String, String> pkg(String epid) {
        return first("package", epid);
    }

    private Map<String, String> application(String epid) {
        return first("apply", epid);
    }

    private Map<String, String> first(String kind, String epid) {
        for (Map<String, String> r : server.records(kind)) if (r.get("AccNum").equals("1001") && r.get("EPID").equals(epid)) return r;
        return null;
    }

    /** The card types the mall's grid holds (its footer aside). */
    private static int itemCount(Activity screen) {
        RecyclerView grid = screen.findViewById(R.id.ep_list_items);
        return grid.getAdapter().getItemCount() - 1;
    }

    private static int rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static void scrollToEnd(ListView list) {
        int footer = list.getCount() - 1;
        list.setSelection(footer - 1); // the last row: the footer cannot be selected
        waitFor(() -> list.getLastVisiblePosition() >= footer);
    }

    /** Whether the consume row at that position shows a decoded business photo. */
    private static boolean photoShown(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row != null && photo(row);
    }

    private static boolean photo(View row) {
        ImageView icon = row.findViewById(R.id.consume_authority_item_icon);
        return icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 120;
    }

    /** Clicks the visible view showing exactly that text (or the nearest clickable view holding it). */
    private static void clickText(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks a button of the dialog shown last. */
    private static void dialogClick(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
    }
}
