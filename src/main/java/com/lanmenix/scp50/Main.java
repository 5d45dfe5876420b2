/*
 * Runs the main five-tab screen and the checks around it. Pages come from setupPages into a
 * ViewPager that the TabLayout mirrors. Tab icons switch between the selected and normal arrays as
 * tabs change. Reselecting a tab, pressing back and scan results (request 112) go to the current
 * page if it implements ActivityCallback. On create it reads DisableDate from the GetAccInfo
 * response and warns when expiry is within 30 days or has passed. Each start runs task 1, which
 * sends GetVersionInfo and, on success, starts a VersionChecker. Each resume may open the forced
 * password screen or the security question screen.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.advice.ui.TabPagerAdapter;
import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.api.ResultNotifier;
import app.api.VersionChecker;
import app.callback.ActivityCallback;
import app.callback.PageListener;
import app.data.UserSettings;

import com.google.android.material.tabs.TabLayout;
import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.fragment.CampusCardFragment;
import com.lanmenix.fragment.MineFragment;
import com.lanmenix.fragment.MineWebFragment;
import com.lanmenix.fragment.UpdateCallback;
import com.lanmenix.fragment.WebFragment;
import com.lanmenix.fragment.WebViewFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Main screen with five tabs. fragments, selectedIcons, normalIcons and the tab titles are all
 * indexed by the same tab position, so they must keep the same length and order.
 */
public class Main extends BaseActivity
        implements TabLayout.OnTabSelectedListener, UpdateCallback, PageListener {

    private ArrayList<Fragment> fragments;
    private int[] selectedIcons;
    private int[] normalIcons;
    /**
     * Time in milliseconds of the last back press that showed the quit toast. Starting at 0 makes
     * the first press always count as a first click.
     */
    private long exitTime = 0;
    /**
     * Position of the selected tab. It changes only in onTabSelected and starts at 0, the tab
     * setupTabIcons marks as selected. It picks the page that gets back presses and scan results.
     */
    private int currentItem = 0;
    /**
     * Each flag limits its prompt to one launch per activity instance, because onResume calls
     * checkPasswordPrompt every time the screen returns. A recreate builds a new instance, which
     * resets both flags.
     */
    private boolean isShowChangePwMsg = false;
    private boolean isShowQuestionMsg = false;
    private ApiHelper client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupPages builds the pages anew, and the home pages cannot be rebuilt from saved state
        // (their constructors take a callback), so a recreate starts without the old fragments.
        super.onCreate(null);
        setContentView(R.layout.main);

        TabLayout tabLayout = findViewById(R.id.main_tabs);
        ViewPager viewPager = findViewById(R.id.main_pages);

        fragments = new ArrayList<>(5);
        selectedIcons = new int[]{R.drawable.tab_home_selected, R.drawable.tab_hall_selected, R.drawable.tab_message_selected,
                R.drawable.tab_campus_card_selected,
                R.drawable.tab_my_selected};
        normalIcons = new int[]{R.drawable.tab_home_normal, R.drawable.tab_hall_normal, R.drawable.tab_message_normal,
                R.drawable.tab_campus_card_normal,
                R.drawable.tab_my_normal};
        setupPages(viewPager);
        // Tabs are created from the adapter's titles here, so setupTabIcons must run after this
        // line; before it the tab count would be 0 and no icons would be set.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(this);
        setupTabIcons(tabLayout);
        client = new ApiHelper(this);

        checkAccountExpiry();
    }

    /**
     * DisableDate is read as "year-month-day". A missing or empty value means no check. Text with
     * fewer than three parts or non-numeric parts throws, and the catch only prints the trace, so
     * no toast appears.
     */
    private void checkAccountExpiry() {    //检测账户过期
        try {
            ApiHelper client = new ApiHelper(this);
            String disableDate = client.getResponseField("GetAccInfo", "DisableDate");
            if (disableDate == null || disableDate.equals(""))
                return;
            String[] array = disableDate.split("-");
            int year = Integer.parseInt(array[0]);
            // Calendar months start at 0, so a text month of 3 becomes 2.
            int month = Integer.parseInt(array[1]) - 1;
            int day = Integer.parseInt(array[2]);
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            int days = daysUntil(calendar);
            // A result of 0 (expiry today) or below takes the expired branch. From 1 to 30 the
            // remaining days are shown, and above 30 nothing is shown.
            if (days > 0) {
                if (days > 30)
                    return;
                client.showToast(getString(R.string.your_account_has) + days + getString(R.string.day_to_expire));
            } else {
                client.showToast(getString(R.string.account_has_expire));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Estimates the days from now to the given date using only the year difference and the day of
     * year. A difference above 1 or below 0 is multiplied by 365: two years ahead gives 730 and
     * one year behind gives -365. In the same year, a target day 120 against today's day 100 gives
     * 20. One year ahead uses the calendar's largest day-of-year value (366 for a Gregorian
     * calendar): a target day 10 against today's day 360 gives 366 + 10 - 360 = 16.
     */
    private int daysUntil(Calendar calendar) {
        int years = calendar.get(Calendar.YEAR);
        Calendar now = Calendar.getInstance();
        years -= now.get(Calendar.YEAR);
        if (years > 1)
            return years * 365;
        if (years < 0)
            return years * 365;
        return years * now.getMaximum(Calendar.DAY_OF_YEAR)
                + calendar.get(Calendar.DAY_OF_YEAR)
                - now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The order of the adds must match the titles below and both icon arrays, since every lookup
     * goes by tab position. The first and third pages take this activity as a callback.
     */
    private void setupPages(ViewPager viewPager) {
        fragments.add(new WebViewFragment(this));
        fragments.add(new MineWebFragment());
        fragments.add(new WebFragment(this));
        fragments.add(new CampusCardFragment());
        fragments.add(new MineFragment());
        String[] titles = new String[]{
                getString(R.string.main_page),
                "工作台",
                "消息",
                getString(R.string.campus_card),
                getString(R.string.mine_page)
        };
        // The adapter gets this same list, so fragments.get(position) in this class is the page
        // the pager shows at that position.
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments, titles));
    }

    private void setupTabIcons(TabLayout tabLayout) {
        for (int i = 0, c = tabLayout.getTabCount(); i < c; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null)
                continue;
            // Only tab 0 starts with its selected icon, which matches currentItem starting at 0.
            tab.setIcon(i == 0 ? selectedIcons[i] : normalIcons[i]);
        }
    }

    @Override
    public void onExit() {
        this.finish();
    }

    /**
     * Returns true when called within 2500 ms of the recorded time. Otherwise it records now and
     * returns false. A true result leaves exitTime unchanged. Presses at 0 ms and 2000 ms give
     * false then true, while presses at 0 ms and 3000 ms give false twice and restart the window
     * at 3000.
     */
    private boolean isSecondClick() {
        if (System.currentTimeMillis() - exitTime > 2500) {
            exitTime = System.currentTimeMillis();
            return false;
        }
        return true;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        int i = tab.getPosition();
        tab.setIcon(normalIcons[i]);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // This is the only place currentItem changes. The back key and scan results read it to
        // find the visible page.
        currentItem = tab.getPosition();
        tab.setIcon(selectedIcons[currentItem]);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        int i = tab.getPosition();
        Fragment fragment = fragments.get(i);
        if (fragment instanceof ActivityCallback) {
            ((ActivityCallback) fragment).goHome();
        }
    }

    /**
     * Only the version task runs here, so a failed version request is ignored.
     */
    @Override
    public void onTaskFailed(int task) {

    }

    /**
     * The forced password change ("1") is checked first, and at most one screen starts per call.
     * After the password screen has been shown once, a later resume with the same settings falls
     * through to the question check ("2").
     */
    public void checkPasswordPrompt() {
        String defaultPwd = UserSettings.getDefaultPwd();
        String questionSetted = UserSettings.getQuestionSetted();
        if (defaultPwd != null && defaultPwd.equals("1") && !isShowChangePwMsg) { // 强制修改密码
            isShowChangePwMsg = true;
            Intent intent = new Intent(Main.this, ForceSetPassword.class);
            startActivity(intent);
        } else if (questionSetted != null && questionSetted.equals("2") && !isShowQuestionMsg) {
            isShowQuestionMsg = true;
            Intent intent = new Intent(Main.this, PwdQuestionSet.class);
            startActivity(intent);
        }
    }

    @Override
    public void onTaskSuccess(int task) {
        if (task == 1)
            new VersionChecker(this).checkVersion();
    }

    /**
     * The task number is ignored: every run sends GetVersionInfo with a fresh ticket and returns
     * the result of sendRequest.
     */
    @Override
    public boolean onTaskRun(int task) {
        String ticket = RequestBuilder.ticketRequest();
        return client.sendRequest("GetVersionInfo", ticket);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are dropped for both request codes.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == 100) {
            // Rebuilds the activity. Because onCreate passes null to super, the pages are created
            // again, and the prompt flags and exitTime start fresh.
            recreate();
        } else if (requestCode == 112) {
            // The scan data goes only to the visible page. If that page is not an
            // ActivityCallback, the result is dropped.
            Fragment fragment = fragments.get(currentItem);
            if (fragment instanceof ActivityCallback)
                ((ActivityCallback) fragment).onScanResult(data);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment fragment = fragments.get(currentItem);
            if (fragment instanceof ActivityCallback) {
                ActivityCallback callback = (ActivityCallback) fragment;
                // A page's own history is used first. The double-press exit applies only when the
                // page cannot go back.
                if (callback.canGoBack()) {
                    callback.goBack();
                    return true;
                }
            }
            if (isSecondClick()) {
                ApiHelper.log("---退出app---");
                finish();
            } else {
                Toast.makeText(this, R.string.quit_by_click_again, Toast.LENGTH_SHORT).show();
            }
            // Back is always consumed here, so the superclass never handles it.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPasswordPrompt();
        // Publishes null to the shared ResultNotifier on every resume. MakeAdvice and
        // ModifyPassword add themselves to this same instance as observers after a successful
        // task.
        ResultNotifier.getInstance().publish(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start. Action 1 is what onTaskSuccess and onTaskRun receive as the
        // version check task.
        client.runTaskWithAction(this, 1);
        // Runs right after the version task is started, on every start.
        client.promptUninstallOld();
    }
}
