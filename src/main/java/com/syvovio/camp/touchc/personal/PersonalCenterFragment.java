/*
 * Personal-centre tab whose UI is built and driven by LeftMenu on the inflated layout; the
 * fragment only inflates it and asks it to refresh on each resume.
 */
package com.syvovio.camp.touchc.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseFragment;
import com.syvovio.camp.touchc.application.LeftMenu;

/**
 * 个人中心页签：显示当前用户，进入个人资料、文件、反馈、扫一扫、应用推荐、关于、设置、收藏与退出
 */
public class PersonalCenterFragment extends BaseFragment {
	private LeftMenu menu;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = onCreateView(inflater, R.layout.tc_activity_personal_center);
		// Set here, and onCreateView runs before onResume, so menu exists when fresh() is called.
		menu = new LeftMenu(context, view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 个人资料页修改昵称或头像后返回时刷新
		menu.fresh();
	}
}
