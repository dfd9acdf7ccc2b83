/*
 * Builds clickable label chips inside a CustomLinearLayout and keeps a list of the Label objects
 * the user has selected. The constructor calls init, which measures one sample item to set the
 * layout's maximum height and its divider spacing. Each chip's click listener toggles the label's
 * focused flag, adds it to or removes it from the selected list, and swaps text colour and
 * background. The selected list is never created here, so setSelected or setSelectedList must
 * supply one before any click or RemoveAll.
 */
package com.syvovio.camp.product.task.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.product.task.bean.Label;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签
 * 
 */
public class TagView {
	private Activity ctx;
	private CustomLinearLayout ctmLayout;
	private List<?> array;
	private ArrayList<Label> selected;

	public ArrayList<Label> getSelected() {
		return selected;
	}

	public void setSelected(ArrayList<Label> selected) {
		this.selected = selected;
	}

	public TagView(Activity ctx, CustomLinearLayout ctmLayout, List<?> array) {
		this.ctx = ctx;
		this.ctmLayout = ctmLayout;
		this.array = array;
		init();
	}

	public void setSelectedList(ArrayList<Label> selectedList) {
		this.selected = selectedList;
	}


	public void setData(List<?> array) {
		this.array = array;
	}

	public void init() {
		View v = LayoutInflater.from(ctx).inflate(R.layout.rw_notice_item, null);
		// Zero for both specs means MeasureSpec.UNSPECIFIED, so the item reports its natural
		// height before it is attached.
		v.measure(0, 0);
		ctmLayout.setMaxHeight(v.getMeasuredHeight());
		ctmLayout.setDividerLine(20, 20);
	}

	public void addView(View v) {
		ctmLayout.addView(v);
	}
	
	private TextView tv;
	/**添加标签视图
	 * @param label 标签*/
	public void addView(final Label label) {
		if(label != null){
			// Items are inflated with a null parent, so root layout params from the item XML are
			// not applied.
			FrameLayout fl = (FrameLayout) LayoutInflater.from(ctx).inflate(R.layout.rw_search_label_item, null);
			final TextView tv = (TextView) fl.findViewById(R.id.search_label_text);
			tv.setText(label.getLabel_name());
			ctmLayout.addView(fl);
			
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				    // The focused flag, not list membership, decides the branch, so a label whose
				    // flag is already true on entry gets removed on its first click.
				    if(!label.isFoucsed()){
				    	label.setFoucsed(true);
				    	selected.add(label);
				    	tv.setTextColor(Color.WHITE);
				    	// v is the clicked TextView itself, so the background changes on the text
				    	// view, not on its FrameLayout.
				    	v.setBackgroundResource(R.drawable.rw_label_bg_selected);
				    }else{
				    	selected.remove(label);
				    	tv.setTextColor(Color.BLACK);
				    	label.setFoucsed(false);
				    	v.setBackgroundResource(R.drawable.rw_label_bg);
				    }
				}
			});
		}
	}

	/**
	 * Only the list and the views are cleared.
	 */
	public void RemoveAll() {
		selected.clear();
		ctmLayout.removeAllViews();
	}

	public interface TagViewChanged {
		public void addTag(int pageIndex);

		public void removeTag(int pageIndex);
	}
}
