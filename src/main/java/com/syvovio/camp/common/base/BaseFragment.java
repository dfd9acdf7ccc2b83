/*
 * Fragment base that keeps its host activity as context from onAttach and inflates layouts with
 * xUtils injection into the fragment.
 */
package com.syvovio.camp.common.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.lidroid.xutils.ViewUtils;

/**
 * Fragment基类：context为宿主Activity，onCreateView(inflater, layoutId)加载布局并注入
 */
public class BaseFragment extends Fragment {
	protected Context context;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	public View onCreateView(LayoutInflater inflater, int layoutId) {
		// A null parent means the root's layout_ attributes are not applied on inflation.
		View view = inflater.inflate(layoutId, null);
		ViewUtils.inject(this, view);
		return view;
	}
}
