/*
 * Serves a fixed list of fragments as ViewPager pages: page i is list entry i, and the page count
 * is the list's size.
 */
package com.cyrono.gommeme.main.guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class GuidePagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;

    public GuidePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        // The list is kept by reference, so the caller's later changes to it show up in getItem
        // and getCount.
        this.fragments = fragments;
    }
    
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
