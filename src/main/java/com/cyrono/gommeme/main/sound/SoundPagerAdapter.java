/*
 * Serves a fixed, caller-built list of fragments as pager pages, with optional page titles
 * supplied separately through setTitles.
 */
package com.cyrono.gommeme.main.sound;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class SoundPagerAdapter extends FragmentPagerAdapter {

  private ArrayList<Fragment> fragments;
  private ArrayList<String> titles;

  public SoundPagerAdapter(FragmentManager fm,
      ArrayList<Fragment> fragments) {
    super(fm);
    this.fragments = fragments;
  }

  public void setTitles(ArrayList<String> titles) {
    this.titles = titles;
  }

  @Override
  public Fragment getItem(int position) {
    return this.fragments.get(position);
  }

  @Override
  public int getCount() {
    return this.fragments.size();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    // Needs setTitles called first with one title per page; SoundListFragment never sets titles
    // and labels its tabs itself.
    return this.titles.get(position);
  }
}
