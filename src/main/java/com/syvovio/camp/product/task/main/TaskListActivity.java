/*
 * Shows a four-tab task list (running, confirm, finished, all) in a ViewPager, with a title popup
 * that switches between two task types and pushes the chosen type to the four fragment instances.
 * Page selection and tab taps both post a tab constant to updateTabImg, which marks one icon and
 * label as focused and red and the rest as black. Scroll offsets and count updates share the other
 * handler: scroll messages carry a tab and offset in their Bundle for the slider, while
 * taskcountChanged stores four count strings and posts UPDATECOUNT to redraw the badges. onCreate
 * builds the views first, then the popup and fragments, and sets the type before the pager is
 * shown.
 */
package com.syvovio.camp.product.task.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.task.adapter.PagerAdapter;
import com.syvovio.camp.product.task.callback.TaskCountChangedListener;
import com.syvovio.camp.product.task.fragment.AllFragment;
import com.syvovio.camp.product.task.fragment.ConfirmFragment;
import com.syvovio.camp.product.task.fragment.FinishFragment;
import com.syvovio.camp.product.task.fragment.RunningFragment;
import com.syvovio.camp.product.task.view.SliderImageView;

/**
 * 任务列表
 *
 */
public class TaskListActivity extends FragmentActivity implements View.OnClickListener,TaskCountChangedListener {
	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	private SliderImageView sliderImg;

	private OnClickPopLinsenter linsenter;
	/*消息记数*/
	private TextView runCount,confirmCount,fininshCount,allCount;
	/**
	 * Latest badge counts kept as decimal strings; the handler parses each with Integer.parseInt,
	 * so each must hold an integer or a NumberFormatException is thrown. They start at "0" so
	 * every badge stays hidden until taskcountChanged delivers values.
	 */
	private String run_num="0",confirm_num="0",finish_num="0",all_num="0";
	private TextView run_text,confirm_text,finish_text,all_text;
	private ImageView back,search,downArrow,running,confirm,finish,all;

	private TextView rw_sponsor,pop_sponsor,pop_recive;
	/**
	 * The tab constants double as message codes for updateTabImg and equal the pager positions 0
	 * to 3, which lets onPageSelected map a position straight to a constant.
	 */
	private static final int RUUNNING=0;
	private static final int CONFIRM=1;
	private static final int FINISH=2;
	private static final int ALL=3;
	/* 须与滑动消息的 what（0）不同 */
	private static int UPDATECOUNT=1;

	private PopupWindow pop;
	private RunningFragment runFragment;
	private ConfirmFragment confirmFragment;
	private FinishFragment finishFragment;
	private AllFragment allFragment;
	private String userid;

	/**
	 * 1 selects the sponsor view and any other value the receiver view; the popup choices set it
	 * to 1 or 2, and search passes it on.
	 */
	private int task_type = 1;

	public interface OnClickPopLinsenter{
		void stateChanges(int type);
	}

	public void setLinsenter(OnClickPopLinsenter linsenter) {
		this.linsenter = linsenter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the fragments are built so their first stateChanges call sees the caller's
		// type; a missing extra falls back to 1.
		task_type = getIntent().getIntExtra("task_type", 1);
		setContentView(R.layout.rw_list);
		// Must run first: mViewPager, rw_sponsor and the tab views it fills are all used further
		// down in onCreate.
		initView();
		userid= SysUtil.getSp(this).getString("USER_ID","");
		initPopupWindow();

		runFragment = RunningFragment.newInstance(this,this);
		confirmFragment = ConfirmFragment.newInstance(this);
		finishFragment = FinishFragment.newInstance(userid,this);
		allFragment = AllFragment.newInstance(userid,this);

		runFragment.stateChanges(task_type);
		confirmFragment.stateChanges(task_type);
		finishFragment.stateChanges(task_type);
		allFragment.stateChanges(task_type);

		// The adapter is attached here, after the type is pushed and before setCurrentItem below,
		// so the page index is applied to a populated pager.
		initDatas();

		// Type 1 opens on the confirm tab (position 1) under the sponsor title; any other type
		// opens on the running tab (0) under the receiver title.
		if (task_type == 1) {
			mViewPager.setCurrentItem(1);
			updateTabImg.sendEmptyMessage(CONFIRM);
			rw_sponsor.setText(R.string.list_sponsor);
		} else {
			mViewPager.setCurrentItem(0);
			updateTabImg.sendEmptyMessage(RUUNNING);
			rw_sponsor.setText(R.string.list_reciver);
		}

	}

	/** 初始化PagerFragment */
	private void initDatas() {
		// Tab order here must match the position constants: running 0, confirm 1, finished 2, all
		// 3.
		mPagerAdapter.addTab(RunningFragment.class, null);
		mPagerAdapter.addTab(ConfirmFragment.class, null);
		mPagerAdapter.addTab(FinishFragment.class, null);
		mPagerAdapter.addTab(AllFragment.class, null);
		mViewPager.setAdapter(mPagerAdapter);
	}

	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.rw_list_vp);
		mViewPager.setOffscreenPageLimit(0);
		mPagerAdapter = new PagerAdapter(this);

		sliderImg=(SliderImageView) findViewById(R.id.img);

		runCount = (TextView) findViewById(R.id.rw_first_msg_count);
		confirmCount = (TextView) findViewById(R.id.rw_second_msg_count);
		fininshCount = (TextView) findViewById(R.id.rw_third_msg_count);
		allCount = (TextView) findViewById(R.id.rw_four_msg_count);

		run_text = (TextView) findViewById(R.id.rw_first_text);
		confirm_text = (TextView) findViewById(R.id.rw_second_text);
		finish_text = (TextView) findViewById(R.id.rw_thrid_text);
		all_text = (TextView) findViewById(R.id.rw_four_text);

		back=(ImageView)findViewById(R.id.back);
		search=(ImageView)findViewById(R.id.search);
		downArrow=(ImageView)findViewById(R.id.down_arrow);

		running=(ImageView)findViewById(R.id.rw_first);
		confirm=(ImageView)findViewById(R.id.rw_second);
		finish=(ImageView)findViewById(R.id.rw_third);
		all=(ImageView)findViewById(R.id.rw_four);

		rw_sponsor=(TextView)findViewById(R.id.list_title_sponsor);

		back.setOnClickListener(this);
		search.setOnClickListener(this);
		downArrow.setOnClickListener(this);

		running.setOnClickListener(this);
		confirm.setOnClickListener(this);
		finish.setOnClickListener(this);
		all.setOnClickListener(this);

		rw_sponsor.setOnClickListener(this);

		// Selecting a page snaps the slider to that tab with offset 0 and posts the matching
		// constant, so icons and labels follow swipes as well as taps.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int position) {
				sliderImg.moveTO(position,0);
				switch (position) {
				case 0:
					updateTabImg.sendEmptyMessage(RUUNNING);
					break;
				case 1:
					updateTabImg.sendEmptyMessage(CONFIRM);
					break;
				case 2:
					updateTabImg.sendEmptyMessage(FINISH);
					break;
				case 3:
					updateTabImg.sendEmptyMessage(ALL);
					break;
				}
			}

			// Each scroll frame posts a Message whose what stays at its default 0, so handler
			// treats it as a slider move; halfway from tab 1 to tab 2 sends tab=1, speed=0.5.
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {//positionOffset为偏移的百分比：0-1

				Message msg=new Message();
				Bundle b=new Bundle();
				b.putInt("tab", position);
				b.putFloat("speed", positionOffset);
				msg.setData(b);
				handler.sendMessage(msg);
			}

			public void onPageScrollStateChanged(int state) {
			}
		});

	}
	/**
	 * 初始化popwindow
	 */
	private void initPopupWindow() {
		View view=getLayoutInflater().inflate(R.layout.rw_list_pop, null);
		pop=new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		// A touchable outside area together with a non-null background drawable lets a tap outside
		// close the popup; focusable lets it take input ahead of the activity.
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop_sponsor=(TextView)view.findViewById(R.id.pop_sponsor);
		pop_recive=(TextView)view.findViewById(R.id.pop_recive);
		pop_sponsor.setOnClickListener(this);
		pop_recive.setOnClickListener(this);
		pop.update();
	}

	@Override
	public void onClick(View v){
		Bundle bundle=new Bundle();
		switch (v.getId()) {
			// The arrow and the title text both toggle the same popup, dropped down below the
			// title.
			case R.id.down_arrow:{
				if(pop.isShowing()){
					pop.dismiss();
				}else{
					pop.showAsDropDown(rw_sponsor);
				}
			}
			break;
			// Choosing the sponsor type pushes type 1 to all four fragments, lands on the confirm
			// tab with the slider and highlight in step, and refreshes the adapter before closing
			// the popup.
			case R.id.pop_sponsor:{
				rw_sponsor.setText(pop_sponsor.getText().toString());
				task_type = 1;

				runFragment.stateChanges(task_type);
				confirmFragment.stateChanges(task_type);
				finishFragment.stateChanges(task_type);
				allFragment.stateChanges(task_type);
				mViewPager.setCurrentItem(1);

				sliderImg.moveTO(1,0);
				updateTabImg.sendEmptyMessage(CONFIRM);

				mPagerAdapter.notifyDataSetChanged();
				pop.dismiss();
			}break;
			// Mirrors the sponsor case with type 2, landing on the running tab instead.
			case R.id.pop_recive:{

				rw_sponsor.setText(pop_recive.getText().toString());
				task_type = 2;

				runFragment.stateChanges(task_type);
				confirmFragment.stateChanges(task_type);
				finishFragment.stateChanges(task_type);
				allFragment.stateChanges(task_type);
				mViewPager.setCurrentItem(0);

				sliderImg.moveTO(0,0);

				mPagerAdapter.notifyDataSetChanged();
				pop.dismiss();
				updateTabImg.sendEmptyMessage(RUUNNING);
			}break;
			case R.id.back:
				finish();
				break;
			case R.id.list_title_sponsor:{
				if(pop.isShowing()){
					pop.dismiss();
				}else{
					pop.showAsDropDown(rw_sponsor);
				}
			}
			break;
			case R.id.search:{
				Intent intent = new Intent(this,SearchActivity.class);
				intent.putExtra("task_type",task_type);
				startActivity(intent);
			}
			break;
			// Each tab tap moves the slider and posts the highlight before changing page; when the
			// page changes, onPageSelected posts the same constant again with the same outcome.
			case R.id.rw_first:{
				sliderImg.moveTO(0,0);
				updateTabImg.sendEmptyMessageAtTime(RUUNNING, 800);
				mViewPager.setCurrentItem(0);
				bundle.putInt("id", 0);
			}
			break;
			case R.id.rw_second:{
				sliderImg.moveTO(1,0);
				updateTabImg.sendEmptyMessageAtTime(CONFIRM, 800);
				mViewPager.setCurrentItem(1);
				bundle.putInt("id", 1);
			}
			break;
			case R.id.rw_third:{
				sliderImg.moveTO(2,0);
				updateTabImg.sendEmptyMessageAtTime(FINISH, 800);
				mViewPager.setCurrentItem(2);
				bundle.putInt("id", 2);
			}
			break;
			case R.id.rw_four:{
				sliderImg.moveTO(3,0);
				updateTabImg.sendEmptyMessageAtTime(ALL, 800);
				mViewPager.setCurrentItem(3);
				bundle.putInt("id", 3);
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Serves two kinds of message on the thread that created the activity: badge refreshes (what
	 * == UPDATECOUNT) and slider moves from page scrolling (any other what).
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==UPDATECOUNT){
				// Each badge is hidden at zero; above 100 it reads 99+, otherwise the raw string,
				// so "5" shows 5 and "150" shows 99+.
				if (Integer.parseInt(run_num)==0) {
					runCount.setVisibility(View.GONE);
				}else {
					runCount.setVisibility(View.VISIBLE);

					if (Integer.parseInt(run_num)>100) {
						runCount.setText("99+");
					}else {
						runCount.setText(run_num);
					}

					runCount.postInvalidate();
				}

				if (Integer.parseInt(confirm_num)==0) {
					confirmCount.setVisibility(View.GONE);
				}else {
					confirmCount.setVisibility(View.VISIBLE);
					if (Integer.parseInt(confirm_num)>100) {
						confirmCount.setText("99+");
					}else {
						confirmCount.setText(confirm_num);
					}

					confirmCount.postInvalidate();
				}

				if (Integer.parseInt(finish_num)==0) {
					fininshCount.setVisibility(View.GONE);
				}else {
					fininshCount.setVisibility(View.VISIBLE);
					if (Integer.parseInt(finish_num)>100) {
						fininshCount.setText("99+");
					}else {
						fininshCount.setText(finish_num);
					}

					fininshCount.postInvalidate();
				}

				if (Integer.parseInt(all_num)==0) {
					allCount.setVisibility(View.GONE);
				}else {
					allCount.setVisibility(View.VISIBLE);
					if (Integer.parseInt(all_num)>100) {
						allCount.setText("99+");
					}else {
						allCount.setText(all_num);
					}

					allCount.postInvalidate();
				}

			}else {
				// Scroll branch: the slider is placed at the tab plus its fractional offset, then
				// redrawn.
				Bundle b=msg.getData();
				int tab=b.getInt("tab");
				float speed=b.getFloat("speed");
				sliderImg.moveTO(tab, speed);
				sliderImg.invalidate();
			}
		};
	};
	/** 颜色选择：红色，纯黑色 */
	private int[] color = {Color.RED, Color.BLACK};
	/** TextView和ImageView 的颜色状态 */
	private Handler updateTabImg = new Handler() {
		// Each case gives the chosen tab its focused drawable and red label and resets the other
		// three to their normal drawable and black; an unmatched what changes nothing.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case RUUNNING:
				running.setBackgroundResource(R.drawable.rw_running_focused);
				confirm.setBackgroundResource(R.drawable.rw_confirm_foucs);
				finish.setBackgroundResource(R.drawable.rw_finish_focuse);
				all.setBackgroundResource(R.drawable.rw_all_focuse);

				run_text.setTextColor(color[0]);
				confirm_text.setTextColor(color[1]);
				finish_text.setTextColor(color[1]);
				all_text.setTextColor(color[1]);
				break;
			case CONFIRM:
				running.setBackgroundResource(R.drawable.rw_running_focuse);
				confirm.setBackgroundResource(R.drawable.rw_confirm_focused);
				finish.setBackgroundResource(R.drawable.rw_finish_focuse);
				all.setBackgroundResource(R.drawable.rw_all_focuse);

				run_text.setTextColor(color[1]);
				confirm_text.setTextColor(color[0]);
				finish_text.setTextColor(color[1]);
				all_text.setTextColor(color[1]);
				break;
			case FINISH:
				running.setBackgroundResource(R.drawable.rw_running_focuse);
				confirm.setBackgroundResource(R.drawable.rw_confirm_foucs);
				finish.setBackgroundResource(R.drawable.rw_finish_focused);
				all.setBackgroundResource(R.drawable.rw_all_focuse);

				run_text.setTextColor(color[1]);
				confirm_text.setTextColor(color[1]);
				finish_text.setTextColor(color[0]);
				all_text.setTextColor(color[1]);
				break;
			case ALL:
				running.setBackgroundResource(R.drawable.rw_running_focuse);
				confirm.setBackgroundResource(R.drawable.rw_confirm_foucs);
				finish.setBackgroundResource(R.drawable.rw_finish_focuse);
				all.setBackgroundResource(R.drawable.rw_all_focused);

				run_text.setTextColor(color[1]);
				confirm_text.setTextColor(color[1]);
				finish_text.setTextColor(color[1]);
				all_text.setTextColor(color[0]);
				break;
			}
		};
	};

	/**
	 * The four strings are stored before UPDATECOUNT is posted, so the handler reads the new
	 * values when it updates the badge views on its own thread.
	 */
	@Override
	public void taskcountChanged(String run, String confirm, String fininsh,
								 String all) {
		this.run_num=run;
		this.confirm_num=confirm;
		this.finish_num=fininsh;
		this.all_num=all;
		handler.sendEmptyMessage(UPDATECOUNT);
	}
}
