/*
 * Shows a four-page swipeable introduction with a row of dot indicators. A button on the last page
 * records that the intro has been seen and opens device verification. The page views are inflated
 * once into list, which the inner adapter serves by position. The page-change listener swaps
 * indicator images using currentIndex and preIndex.
 */
package com.syvovio.camp.touchc.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;

import java.util.ArrayList;

//引导页activity
public class IntroduceActivity extends BaseActivity {
    /**
     * Pages in display order; both the adapter count and the number of indicator dots come from
     * its size.
     */
    private ArrayList<View> list = new ArrayList<View>();
    @Override    protected void onCreate(Bundle savedInstanceState) {        super.onCreate(savedInstanceState);        setContentView(R.layout.tc_activity_introduce);
        ViewPager viewpager = (ViewPager) findViewById(R.id.introduce_viewpager);
        //一张页面
        list.add(getLayoutInflater().inflate(R.layout.tc_pager_introduce1, viewpager, false));
        //二张页面
        list.add(getLayoutInflater().inflate(R.layout.tc_pager_introduce2, viewpager, false));
        //三张页面
        list.add(getLayoutInflater().inflate(R.layout.tc_pager_introduce3, viewpager, false));
        //四张页面
        View v4 = (View) getLayoutInflater().inflate(R.layout.tc_pager_introduce4, viewpager, false);
        list.add(v4);
        // Only the fourth page has this button, so leaving the intro requires swiping to the end.
        RelativeLayout btn = (RelativeLayout) v4.findViewById(R.id.introduce_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 新用户，设置
                SysUtil.getSp(context).edit().putBoolean("IS_FIRST_USE", false).apply();
                Intent intent = new Intent(context, VerifyDeviceActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Finishing prevents Back from returning to the intro.
                finish();
            }
        });        viewpager.setAdapter(new MyviewpagerAdapter());
        LinearLayout coutlayout = (LinearLayout) findViewById(R.id.introduce_num);
        final ArrayList<ImageView> imagelist = new ArrayList<ImageView>();
        // One dot per page; dot 0 starts selected because the pager opens on page 0.
        for(int i=0;i<list.size();i++){
            ImageView countimage = new ImageView(this);
            countimage.setPadding(2,0, 2, 0);
            if(i==0){
                countimage.setImageDrawable(getResources().getDrawable(R.drawable.ic_slide_new_selected));
            }else{
                countimage.setImageDrawable(getResources().getDrawable(R.drawable.ic_slide_new));
            }
            imagelist.add(countimage);
            coutlayout.addView(countimage);
        }

        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Both indices start at 0, matching the initially selected dot. For example,
                // swiping from page 0 to page 1 sets preIndex 0 and currentIndex 1, clearing dot 0
                // and highlighting dot 1.
                preIndex=currentIndex;
                currentIndex = i;
                imagelist.get(preIndex).setImageDrawable(getResources().getDrawable(R.drawable.ic_slide_new));
                imagelist.get(currentIndex).setImageDrawable(getResources().getDrawable(R.drawable.ic_slide_new_selected));
                        }
            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });    }

    private int currentIndex;
    private int preIndex;
    /**
     * Serves the pre-inflated views from list instead of creating new ones. instantiateItem
     * attaches the stored view and returns that same view as the page key, so isViewFromObject is
     * an identity check, and destroyItem detaches it for later reuse.
     */
    class MyviewpagerAdapter extends PagerAdapter{
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(list.get(position));
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(list.get(position), 0);
            return list.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
