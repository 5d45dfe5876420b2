/*
 * Shows a card's consume and door permissions as two swipeable pages. Each page is a fragment that
 * gets the wallet id as EPID. The pager and the radio group keep each other in step: swiping
 * checks the matching button, and checking a button moves the pager.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.api.ApiHelper;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.fragment.ConsumeAuthorityFragment;
import com.lanmenix.fragment.DoorAuthorityFragment;

/**
 * 卡的权限管理
 */
public class CardAuthority extends BaseActivity implements
        ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {
    private ViewPager pager; // 滑动页
    private RadioGroup selector; // 分页的选择器
    private int tabButtonIds[]; // 分页按钮的ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_authority);
        ApiHelper helper = new ApiHelper(this);
        helper.setTitle(getString(R.string.card_authority));
        pager = findViewById(R.id.card_authority_pager);
        selector = findViewById(R.id.card_authority_selector);

        // 获取钱包的ID
        String epId = getIntent().getStringExtra("EPID");
        // One Bundle object is set as the arguments of both fragments.
        Bundle bundle = new Bundle();
        bundle.putString("EPID", epId); // 将钱包ID传递给Fragment
        Fragment fragmentDoor = new DoorAuthorityFragment();
        Fragment fragmentConsume = new ConsumeAuthorityFragment();
        fragmentDoor.setArguments(bundle);
        fragmentConsume.setArguments(bundle);
        // The fragment order sets the page indexes: consume is page 0 and door is page 1.
        PageAdapter adapter = new PageAdapter(getSupportFragmentManager(), fragmentConsume,
                fragmentDoor);

        // 给选择器绑定滑动页
        pager.setAdapter(adapter);
        // The button ids must be in the same order as the fragments, because onPageSelected
        // indexes this array by page.
        tabButtonIds = new int[]{R.id.card_authority_consume,
                R.id.card_authority_door};
        pager.addOnPageChangeListener(this);
        selector.setOnCheckedChangeListener(this);
    }

    /**
     * Serves a fixed array of fragments. getItem returns the instance given at that index and
     * never builds a new one.
     */
    private class PageAdapter extends FragmentPagerAdapter {
        private Fragment[] fragments;

        private PageAdapter(FragmentManager fm, Fragment... fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public Fragment getItem(int page) {
            return fragments[page];
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int index) {
        selector.check(tabButtonIds[index]);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked id other than the consume button, including the door button, selects page 1.
        if (tabButtonIds[0] == checkedId) {
            pager.setCurrentItem(0);
        } else {
            pager.setCurrentItem(1);
        }
    }
}
