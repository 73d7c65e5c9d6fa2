/*
 * Serves the given fragments to a ViewPager, one per position.
 */
package com.welteren.c365.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One ViewPager page per fragment of the list, in list order.
 */
public class MainFragmentAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;

	public MainFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		// The list is held by reference, so later changes to it show up in getItem and getCount.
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
