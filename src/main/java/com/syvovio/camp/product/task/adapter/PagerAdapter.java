/*
 * Builds ViewPager pages from Fragment classes registered with addTab. classes and args are
 * parallel lists indexed by page position, and getItem creates a page's fragment from its class
 * name and Bundle.
 */
package com.syvovio.camp.product.task.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * ViewPager 的页：每页是一个 Fragment 类，首次显示时以 addTab 给的参数创建
 */
public class PagerAdapter extends FragmentPagerAdapter {
	private final FragmentActivity activity;
	private final ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
	private final ArrayList<Bundle> args = new ArrayList<Bundle>();

	public PagerAdapter(FragmentActivity activity) {
		super(activity.getSupportFragmentManager());
		this.activity = activity;
	}

	public void addTab(Class<?> clss, Bundle arg) {
		classes.add(clss);
		args.add(arg);
		// Tells the pager that the count has grown so the new page can be shown.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return classes.size();
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when its fragment manager has no fragment yet for
		// the position, so each Bundle is read once per fragment created.
		return Fragment.instantiate(activity, classes.get(position).getName(), args.get(position));
	}
}
