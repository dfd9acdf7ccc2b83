/*
 * Hosts the news and message collection lists as two tabs, each in its own FrameLayout, switched
 * by a RadioGroup. Each tab's fragment is created and attached the first time its button is
 * checked, then cached in fragmentMap. A later selection calls the cached fragment's onResume,
 * which reloads its list.
 */
package com.syvovio.camp.touchc.personal.collection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseFragmentActivity;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.HashMap;
import java.util.Map;

public class MyCollectionActivity extends BaseFragmentActivity{
    @ViewInject(R.id.navImgBack)
	private ImageView back;
	@ViewInject(R.id.bg_title)
	private RadioGroup bg_title;
	@ViewInject(R.id.rb_news)
	private RadioButton rb_news;
	@ViewInject(R.id.rb_message)
	private RadioButton rb_message;
	@ViewInject(R.id.frame_news)
	private FrameLayout frame_news;
	@ViewInject(R.id.frame_message)
	private FrameLayout frame_message;
	/**
	 * Keys are "FragmentNews" and "FragmentMessage". A missing key means that tab's fragment has
	 * not been added yet.
	 */
	private Map<String, Fragment> fragmentMap = new HashMap<String, Fragment>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_activity_mycollection);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bg_title.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Both frames are hidden first, so only the checked tab's frame is made visible
				// again below.
				frame_news.setVisibility(View.GONE);
				frame_message.setVisibility(View.GONE);
				switch (checkedId) {
				case R.id.rb_news:
					if(fragmentMap.get("FragmentNews") == null){
						fragmentMap.put("FragmentNews",
								new NewsCollectionFragment());
						getSupportFragmentManager().beginTransaction()
								.replace(R.id.frame_news,fragmentMap.get("FragmentNews")).commit();
					}else {
						// Calls onResume directly on the cached fragment so that it refreshes its
						// list from page zero.
						fragmentMap.get("FragmentNews").onResume();
					}
					bg_title.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.tc_mycollection_rb_left));
					frame_news.setVisibility(View.VISIBLE);
					
					break;
				case R.id.rb_message:
					if(fragmentMap.get("FragmentMessage") == null){
						fragmentMap.put("FragmentMessage",
								new MessageCollectionFragment());
						getSupportFragmentManager().beginTransaction()
								.replace(R.id.frame_message,
										fragmentMap.get("FragmentMessage"))
								.commit();
					}else {
						fragmentMap.get("FragmentMessage").onResume();
					}
					bg_title.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.tc_mycollection_rb_right));
					frame_message.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		});
		// Checking the button fires the listener registered above, so the news tab is built and
		// shown first. This must come after setOnCheckedChangeListener.
		rb_news.setChecked(true);
	}
    
}
