package com.lanmenix.scp50;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.fragment.MineWebFragment;
import com.lanmenix.fragment.WebFragment;
import com.lanmenix.fragment.WebViewFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 47-49: the portal web tabs load the portal for the signed-in user and act on their pages'
 * bridge URLs (the pages are outside hosts: a WebView under Robolectric records what it is given);
 * Browser loads the page it is handed; Web shows a GetH5Url page with its own bridge.
 */
public class WebTabTest extends AppTestBase {
    /** The CAS user 王五 (campus-card account 1003), whose PersonID the portals get encrypted. */
    private static final String PERSON_ID = "2021003";

    /** Job 47: each tab opens its portal with the user's PersonID, DES-encrypted with that tab's key. */
    @Test
    public void eachTabLoadsItsPortalForTheUser() throws Exception {
        Main main = signedIn();
        assertEquals(PERSON_ID, userId(page(main, 0, WebViewFragment.class),
                "http://portal.example/EIP/weixin/weui/yidongmenhu.html?userid=", "KEY_PLACEHOLDER_24_CHARS"));
        assertEquals(PERSON_ID, userId(page(main, 1, MineWebFragment.class),
                "https://portal.example/EIP/webapp/index.html#/mine?userid=", "DES_KEY_PLACEHOLDER_0000"));
        assertEquals(PERSON_ID, userId(page(main, 2, WebFragment.class),
                "https://portal.campus.example/EIP/weixin/action.html?userid=", "PLACEHOLDER_KEY_24_CHARS"));
    }

    /** Jobs 47, 48: the page's openNewWin opens Browser, which loads the page handed to it. */
    @Test
    public void openNewWinOpensBrowserWithTheHandedPage() throws Exception {
        WebView page = page(signedIn(), 1, MineWebFragment.class);
        String news = "https://portal.example/EIP/webapp/news.html?id=42";
        bridge(page, "com.lanmenix.h5call", new JSONObject().put("action", "openNewWin").put("URL", news).put("showHead", "1"));
        Browser browser = next(Browser.class);
        assertEquals(news, shadowOf((WebView) browser.findViewById(R.id.browser_view)).getLastLoadedUrl());
    }

    /**
     * Job 47: only the portal's own pages act through the app: a page of another site, reached by a
     * link, opens no Browser with its openNewWin, and gets no camera that it asks for.
     */
    @Test
    public void onlyThePortalsPagesActThroughTheApp() throws Exception {
        Main main = signedIn();
        WebView mine = page(main, 1, MineWebFragment.class);
        shadowOf(mine).getWebViewClient().shouldOverrideUrlLoading(mine, "https://news.example/a.html");
        bridge(mine, "com.lanmenix.h5call", new JSONObject().put("action", "openNewWin").put("URL", "https://news.example/b.html"));
        assertNull(shadowOf(main).getNextStartedActivity());

        WebView home = page(main, 0, WebViewFragment.class);
        assertTrue(askCamera(home, "http://portal.example/"));
        assertFalse(askCamera(home, "https://news.example/"));
    }

    /** Job 47: the page's openScan runs Scan, and the scanned text goes back to the page. */
    @Test
    public void openScanHandsTheScannedTextToThePage() throws Exception {
        Main main = signedIn();
        WebView page = page(main, 2, WebFragment.class);
        bridge(page, "com.lanmenix.h5call", new JSONObject().put("action", "openScan"));
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Scan.class.getName(), asked.intent.getComponent().getClassName());
        Intent scanned = new Intent().putExtra("data", "ROOM-305");   // as Scan sets its result for a web page
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, scanned);
        JSONObject info = call(page, "sendScanInfo");
        assertEquals("1", info.getString("code"));
        assertEquals("ROOM-305", info.getString("data"));
    }

    /**
     * Job 47: the page's openLocation starts the AMap location client, and what it reports goes back
     * to the page. The SDK asks AMap's network positioning first, which this machine can't reach, so
     * what reaches the page is its error.
     */
    @Test
    public void openLocationHandsTheSdksErrorToThePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Main main = signIn("2021003", "Cas@2021");
        WebView page = page(main, 0, WebViewFragment.class);
        bridge(page, "com.lanmenix.h5call", new JSONObject().put("action", "openLocation"));
        JSONObject info = call(page, "sendLocationInfo");
        assertEquals("0", info.getString("code"));
        assertEquals("获取定位数据失败，需要开启手机GPS和定位权限", info.getString("msg"));
        assertEquals("", info.getString("latitude"));
        // the tab put away releases the location client and its service
        ((ViewPager) main.findViewById(R.id.main_pages)).setCurrentItem(3, false);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    /** Jobs 16, 49: the card's pay button opens Web on the GetH5Url page; its bridge takes a picture from the gallery and closes; its file input is answered when the camera is denied. */
    @Test
    public void webShowsTheH5PageSendsAPictureAndCloses() throws Exception {
        Main main = signedIn();
        ((ViewPager) main.findViewById(R.id.main_pages)).setCurrentItem(3, false);
        View pay = waitForView(main, R.id.main_card_area_pay);
        pay.performClick();
        Web web = next(Web.class);
        WebView page = web.findViewById(R.id.web_view);
        assertEquals(server.baseUrl() + "/h5?Type=1&AccNum=1003&EPID=3", shadowOf(page).getLastLoadedUrl());

        bridge(page, "com.lanmenix.h5call", new JSONObject().put("action", "openUploadImg"));
        ShadowDialog.getLatestDialog().findViewById(R.id.picture_take_picker_choose).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] png = png();
        shadowOf(web.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        shadowOf(web).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        JSONObject img = call(page, "sendImgInfo");
        assertEquals("1", img.getString("code"));
        assertTrue(img.getString("data").length() > 100);

        // the page's file input: the user picks the camera and denies it; the input gets its answer
        Uri[][] chosen = {{picked}};
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> chosen[0] = uris, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.picture_take_picker_camera).performClick();
        web.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(chosen[0]);

        bridge(page, "com.lanmenix.h5call", new JSONObject().put("action", "closeWin"));
        assertTrue(web.isFinishing());
    }

    /** Jobs 46-47: after a sign-out forced elsewhere, the web tabs' check as they come back into view opens Login. */
    @Test
    public void forcedLogoutOpensLogin() {
        Main main = signedIn();
        ViewPager pager = main.findViewById(R.id.main_pages);
        pager.setCurrentItem(3, false);   // the first two tabs are put away
        waitFor(() -> tab(main, WebViewFragment.class) == null);
        server.forceLogout("1003");
        pager.setCurrentItem(0, false);
        next(Login.class);
        assertTrue(main.isFinishing());
    }

    // ---- helpers ----


    /** 王五 signs in through CAS and grants the home tab the permissions it asks for at once. */
    private static Main signedIn() {
        Main main = signIn("2021003", "Cas@2021");
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        return main;
    }

    /** Selects a tab of Main and returns the web page it shows. */
    private static WebView page(Main main, int position, Class<? extends Fragment> type) {
        ((ViewPager) main.findViewById(R.id.main_pages)).setCurrentItem(position, false);
        waitFor(() -> tab(main, type) != null && tab(main, type).getView() != null);
        return tab(main, type).getView().findViewById(R.id.main_fg_web_view);
    }

    private static Fragment tab(Main main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f;
        return null;
    }

    /** A page of that origin asks for the camera: true if granted, false if denied. */
    private static boolean askCamera(WebView page, String origin) {
        Boolean[] answer = new Boolean[1];
        shadowOf(page).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = true; }
            @Override public void deny() { answer[0] = false; }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** The decrypted userid of the page the WebView was given, which must start with that address. */
    private static String userId(WebView page, String address, String key) throws Exception {
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(address));
        String userId = Uri.decode(url.substring(address.length(), url.indexOf("&time=")));
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key.getBytes())),
                new IvParameterSpec("12347890".getBytes()));
        return new String(cipher.doFinal(Base64.getDecoder().decode(userId)), StandardCharsets.UTF_8);
    }

    /** The page asks the app for something, as it would by navigating to a bridge URL. */
    private static void bridge(WebView page, String scheme, JSONObject params) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, scheme + "://?paramjson=" + Uri.encode(params.toString()));
    }

    /** Waits for the app to call native.&lt;method&gt; on the page and returns its argument. */
    private static JSONObject call(WebView page, String method) throws Exception {
        String prefix = "javascript:native." + method + "(";
        waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith(prefix));
        String url = shadowOf(page).getLastLoadedUrl();
        return new JSONObject(url.substring(prefix.length(), url.length() - 1));
    }

    private static View waitForView(Activity activity, int id) {
        waitFor(() -> {
            RecyclerView cards = activity.findViewById(R.id.campus_card_recycler_view);
            if (cards == null) return false;
            cards.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            cards.layout(0, 0, 480, 2000);
            return activity.findViewById(id) != null;
        });
        return activity.findViewById(id);
    }

    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
