/*
 * Serves a list of Fragments to a pager, one page per entry, in list order.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 引导页的适配器：每页一个Fragment
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragmentList;

	public ViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
		super(fm);
		// Keeps the caller's list itself, not a copy.
		this.fragmentList = fragmentList;
	}

	@Override
	public Fragment getItem(int position) {
		// position runs from 0 to getCount() minus 1.
		return fragmentList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentList.size();
	}
}
