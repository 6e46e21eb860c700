/*
 * Keeps fragments and their tab titles in two parallel lists that only addFragment fills, so index
 * i in each list refers to the same page. getItem and getPageTitle throw IndexOutOfBoundsException
 * at or past getCount. Pages added after the adapter is attached to a ViewPager only show once
 * notifyDataSetChanged is called.
 */
package com.renmevia.findfriends.objects;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter for the invite tabs; pages appear in the order they are added.
 */
public class Pager extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragmentList = new ArrayList<>();
    private ArrayList<String> fragmentTitleList = new ArrayList<>();

    public Pager(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        fragmentTitleList.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragmentTitleList.get(position);
    }
}
