/*
 * Serves a fixed list of fragments to a ViewPager together with their tab titles. The same
 * position indexes both lists, so titles needs at least as many entries as fragments, whose size
 * sets the page count.
 */
package app.advice.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 用于{@link androidx.viewpager.widget.ViewPager}.<br>
 * 管理{@link Fragment}.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

  private ArrayList<Fragment> fragments;
  private String[] titles;

  public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, String[] titles) {
    super(fm);
    this.fragments = fragments;
    this.titles = titles;
  }

  @Override
  public int getCount() {
    // The page count follows the fragment list only, so a shorter titles array throws in
    // getPageTitle.
    return fragments.size();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles[position];
  }

  @Override
  public Fragment getItem(int position) {
    return fragments.get(position);
  }
}
