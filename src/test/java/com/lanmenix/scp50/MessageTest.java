package com.lanmenix.scp50;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import app.api.BitmapCache;
import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.MagnifierDialog;
import app.api.ResultNotifier;
import app.data.UserSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 33-35: notices with their attachments, the account's advice, and sending advice. */
// Legacy graphics: its lists are scrolled by hand, which measures rows the way the legacy shadows do.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MessageTest extends AppTestBase {

    /** Job 33: the list pages through all 18 notices once each; a tap opens that notice with its attachments. */
    @Test
    public void noticesPageWithoutRepeatsAndOpenWithAttachments() {
        Messages messages = openMessages(signedIn());
        ListView list = messages.findViewById(R.id.message_expanded_list);
        List<String> newestFirst = server.records("notice").stream()
                .sorted(Comparator.comparing((Map<String, String> n) -> n.get("OptTime")).reversed())
                .map(n -> n.get("Title")).collect(Collectors.toList());
        // the second page comes as the user scrolls the list to its end
        waitFor(() -> {
            scrollToEnd(list);
            return titles(list).size() >= 18;
        });
        assertEquals(newestFirst, titles(list));

        MessageDetail last = openNotice(messages, list, 17);
        assertTrue(screenText(last).contains("新一卡通系统已上线，欢迎使用。"));
        MessageDetail withAffixes = openNotice(messages, list, 0);
        waitFor(() -> screenText(withAffixes).contains("报名表.txt"));
        String text = screenText(withAffixes);
        assertTrue(text, text.contains("寒假安排见附件校历") && text.contains("学生处") && text.contains("校历.txt"));
    }

    /** Job 33: tapping an attachment downloads it through the DownloadFile stream and opens it. */
    @Test
    public void attachmentDownloadsAndOpens() throws IOException {
        Messages messages = openMessages(signedIn());
        MessageDetail detail = openNotice(messages, messages.findViewById(R.id.message_expanded_list), 1);
        ViewGroup affixes = detail.findViewById(R.id.message_detail_affix);
        waitFor(() -> affixes.getChildCount() == 1);
        affixes.getChildAt(0).performClick();
        BroadcastAffix download = next(BroadcastAffix.class);
        Intent open = startedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        assertTrue(download.isFinishing());
        File file = new File(download.getExternalCacheDir(), "选课安排.txt");
        assertEquals(fileText("F2"), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("content://com.lanmenix.easytong.xibeishida.provider/downloads/" + Uri.encode("选课安排.txt"), open.getData().toString());
    }

    /** Job 34: the account's advice, newest first, the answered one with its answer and its picture. */
    @Test
    public void adviceListShowsPicturesAndAnswer() {
        Main main = signedIn();
        Advice advice = Robolectric.buildActivity(Advice.class, new Intent(main, Advice.class)).setup().get();
        ListView list = advice.findViewById(R.id.advice_item);
        waitFor(() -> screenText(advice).contains("已安排维修，感谢反馈。"));
        String text = screenText(advice);
        assertTrue(text, text.indexOf("希望增加充值方式") < text.indexOf("食堂刷卡机故障"));
        assertTrue(text, text.contains("等待回复") && text.contains("已回复") && text.contains("2026-11-03 09:00:00"));
        GridView pics = ((View) row(list, "食堂刷卡机故障")).findViewById(R.id.advice_item_pics);
        waitFor(() -> layout(pics).getChildCount() == 1);
        pics.getChildAt(0).findViewById(R.id.advice_pics_item_pic).performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof MagnifierDialog && shown.isShowing());
    }

    /** Job 34: the list loads again on return; the user scrolling to its end meanwhile gets no row twice. */
    @Test
    public void adviceReloadedWhileScrolledToTheEndListsEachOnce() throws IOException {
        StringBuilder more = new StringBuilder();
        for (int i = 10; i < 30; i++)
            more.append(String.format("advice|NewsNum=%d|AccNum=1001|Title=建议%d|Content=内容%d|OptTime=2026-10-%02d 08:00:00|Status=1%n", i, i, i, i));
        serveWith(t -> t + more);
        ActivityController<Advice> controller = Robolectric.buildActivity(Advice.class, new Intent(signedIn(), Advice.class)).setup();
        ListView list = controller.get().findViewById(R.id.advice_item);
        waitFor(() -> titles(layout(list)).size() == 15);
        controller.pause().stop().restart().resume();
        pause(300);   // the page is on its way
        scrollToEnd(list);
        settle();
        assertEquals(titles(list).size(), new HashSet<>(titles(list)).size());
    }

    /** Job 35: advice with two gallery photos (a third that is no picture is left out) is sent and then listed. */
    @Test
    public void sentAdviceWithTwoPhotosAppearsInTheList() throws IOException {
        Main main = signedIn();
        ActivityController<Advice> controller = Robolectric.buildActivity(Advice.class, new Intent(main, Advice.class)).setup();
        Advice advice = controller.get();
        waitFor(() -> screenText(advice).contains("食堂刷卡机故障"));
        click(advice, R.id.advice_new);
        MakeAdvice make = next(MakeAdvice.class);
        controller.pause().stop();
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // as a device's decoder, which gives no picture for other data
        type(make, R.id.make_advice_theme, "图书馆空调太冷");
        type(make, R.id.make_advice_content, "三楼阅览室空调温度过低。");
        addPhoto(make, png(0xFF2E7D32));
        addPhoto(make, "not a picture".getBytes(StandardCharsets.UTF_8));
        addPhoto(make, png(0xFFC62828));
        assertEquals(3, ((GridView) make.findViewById(R.id.make_advice_pics)).getAdapter().getCount());   // two photos and the add cell
        click(make, R.id.make_advice_commit);
        SuccessActivity success = next(SuccessActivity.class);
        click(success, R.id.success_back);
        assertTrue(make.isFinishing());

        Map<String, String> sent = server.records("advice").stream().filter(a -> a.get("Title").equals("图书馆空调太冷")).findFirst().get();
        assertEquals("三楼阅览室空调温度过低。", sent.get("Content"));
        assertEquals(2, server.records("advicepic").stream().filter(p -> p.get("NewsNum").equals(sent.get("NewsNum"))).count());
        controller.restart().resume();   // back on the list, which loads again
        ListView list = advice.findViewById(R.id.advice_item);
        pause(300);   // the page is on its way
        list.scrollListBy(1000);   // the user scrolls to the end while the list is still loading
        waitFor(() -> titles(list).size() >= 3);
        GridView pics = ((View) row(list, "图书馆空调太冷")).findViewById(R.id.advice_item_pics);
        waitFor(() -> layout(pics).getChildCount() == 2);
        assertEquals(List.of("图书馆空调太冷", "希望增加充值方式", "食堂刷卡机故障"), titles(list));

        // The user scrolls on: the row of the new advice is recycled for the older one, whose
        // picture is decoded again (the cache let it go); neither shows the other's pictures.
        View recycled = row(list, "图书馆空调太冷");
        Adapter shown = ((GridView) recycled.findViewById(R.id.advice_item_pics)).getAdapter();
        BitmapCache.getInstance().evictAll();
        list.getAdapter().getView(titles(list).indexOf("食堂刷卡机故障"), recycled, list);
        assertEquals(0, shown.getCount());
        waitFor(() -> shown.getCount() == 1);
        // back to the new advice, whose pictures are decoded again, and on to the older one at once
        BitmapCache.getInstance().remove(sent.get("NewsNum"));
        list.getAdapter().getView(titles(list).indexOf("图书馆空调太冷"), recycled, list);
        list.getAdapter().getView(titles(list).indexOf("食堂刷卡机故障"), recycled, list);
        waitFor(() -> BitmapCache.getInstance().get(sent.get("NewsNum")) != null);
        settle();
        assertEquals(1, shown.getCount());
    }

    /** Job 35: a camera photo taken while the screen is recreated (the phone turned) is sent; the screen, gone later, is let go. */
    @Test
    public void cameraPhotoSurvivesRecreationAndTheSentScreenIsReleased() throws IOException {
        signedIn();
        int observers = ResultNotifier.getInstance().countObservers();
        ActivityController<MakeAdvice> controller = Robolectric.buildActivity(MakeAdvice.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        GridView grid = controller.get().findViewById(R.id.make_advice_pics);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.picture_take_picker_camera).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, startedActivity().getAction());
        ShadowActivity.IntentForResult asked = shadowOf(controller.get()).getNextStartedActivityForResult();
        try (OutputStream out = controller.get().getContentResolver().openOutputStream(asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(png(0xFF1565C0));
        }
        MakeAdvice make = controller.recreate().get();
        make.onActivityResult(asked.requestCode, Activity.RESULT_OK, null);
        assertEquals(2, ((GridView) make.findViewById(R.id.make_advice_pics)).getAdapter().getCount());
        type(make, R.id.make_advice_theme, "操场路灯不亮");
        type(make, R.id.make_advice_content, "东门操场路灯晚上不亮。");
        click(make, R.id.make_advice_commit);
        next(SuccessActivity.class);
        controller.pause().stop().destroy();
        assertEquals(observers, ResultNotifier.getInstance().countObservers());
        String newsNum = server.records("advice").stream().filter(a -> a.get("Title").equals("操场路灯不亮")).findFirst().get().get("NewsNum");
        assertEquals(1, server.records("advicepic").stream().filter(p -> p.get("NewsNum").equals(newsNum)).count());
    }

    /** Job 35: advice without a title (or only blanks) or without content is refused before anything is sent. */
    @Test
    public void adviceWithoutTitleOrContentIsRefused() {
        MakeAdvice make = Robolectric.buildActivity(MakeAdvice.class).setup().get();
        type(make, R.id.make_advice_theme, "   ");
        type(make, R.id.make_advice_content, "三楼阅览室空调温度过低。");
        click(make, R.id.make_advice_commit);
        assertEquals(make.getString(R.string.please_input_title), toast());
        type(make, R.id.make_advice_theme, "图书馆空调太冷");
        type(make, R.id.make_advice_content, "");
        click(make, R.id.make_advice_commit);
        assertEquals(make.getString(R.string.please_input_content), toast());
        assertFalse(make.isFinishing());
        assertEquals(2, server.records("advice").size());
    }

    // ---- helpers ----

    /** 张三 signs in; the home tab's request for location and camera permissions is left unanswered. */
    private static Main signedIn() {
        Main main = signIn("1001", "123456");
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", startedActivity().getAction());
        return main;
    }

    /** The card home's notice header opens the notice list; its first page arrives. */
    private Messages openMessages(Main main) {
        Messages messages = Robolectric.buildActivity(Messages.class, new Intent(main, Messages.class)).setup().get();
        waitFor(() -> titles(messages.findViewById(R.id.message_expanded_list)).size() == 15);
        return messages;
    }

    /** Taps a row of the notice list and brings up the notice it opens, checking it is the one the row shows. */
    private static MessageDetail openNotice(Messages messages, ListView list, int position) {
        String title = titles(list).get(position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        MessageDetail detail = next(MessageDetail.class);
        assertEquals(title, ((android.widget.TextView) detail.findViewById(R.id.message_detail_title)).getText().toString());
        return detail;
    }

    /** The user scrolls the list to its last row. */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 2);
        layout(list);
    }

    private static <T extends View> T layout(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(view.getWidth(), 480), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(view.getHeight(), 400), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getLeft() + view.getMeasuredWidth(), view.getTop() + view.getMeasuredHeight());
        return view;
    }

    /** The Title of each row of a list, in order. */
    @SuppressWarnings("unchecked")
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Map) titles.add(((Map<String, String>) adapter.getItem(i)).get("Title"));
        return titles;
    }

    /** The view the list shows for the row with that title. */
    private static View row(ListView list, String title) {
        return list.getAdapter().getView(titles(list).indexOf(title), null, list);
    }

    /** Taps the add cell, picks the gallery in the dialog, and the gallery hands back a picture with these bytes. */
    private static void addPhoto(MakeAdvice make, byte[] image) {
        GridView grid = make.findViewById(R.id.make_advice_pics);
        int add = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
        ShadowDialog.getLatestDialog().findViewById(R.id.picture_take_picker_choose).performClick();
        assertEquals(Intent.ACTION_PICK, startedActivity().getAction());
        ShadowActivity.IntentForResult asked = shadowOf(make).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/images/media/" + image.length);
        shadowOf(make.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(image));
        shadowOf(make).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static byte[] png(int argb) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static Intent startedActivity() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private String fileText(String fileId) {
        return server.records("file").stream().filter(f -> f.get("FileID").equals(fileId)).findFirst().get().get("Text");
    }
}
