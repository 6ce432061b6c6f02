package com.cyrono.gommeme.main.guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.m;
import android.support.v4.app.q;

import java.util.ArrayList;

/**
 * Pages are the given fragments in list order. The list is kept by reference, so later changes to
 * it change the pages.
 */
public class GuidePagerAdapter extends q {

    private ArrayList<Fragment> fragments;

    public GuidePagerAdapter(m fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }
    
    @Override
    public Fragment a(int position) {
        return fragments.get(position);
    }

    @Override
    public int b() {
        return fragments.size();
    }
}
