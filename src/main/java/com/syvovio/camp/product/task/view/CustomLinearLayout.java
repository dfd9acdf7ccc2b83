/*
 * Flow layout that places children left to right and wraps to a new row when the next child's
 * right edge would reach the right padding limit. onMeasure computes each child's rectangle and
 * stores it in map, keyed by the child view. onLayout only applies those stored rectangles, so it
 * relies on a measure pass having run for the same children. Child sizes come either from each
 * child's unconstrained measurement, with height capped at maxHeight, or from the fixed values set
 * by setWidthandHeight.
 */
package com.syvovio.camp.product.task.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.syvovio.camp.product.meeting.utils.ToolUtils;
import com.lidroid.xutils.util.LogUtils;

import java.util.Hashtable;

/**
 * 用户增加执行者流式布局
 */
public class CustomLinearLayout extends LinearLayout {
    private class Position {
        int left;
        int top;
        int right;
        int bottom;
    }


    /**
     * Holds the rectangles that onMeasure computes and onLayout reads back.
     */
    Hashtable<View, Position> map = new Hashtable<View, Position>();

    private int dividerLine = 5;//控件行间距

    private int dividerCol = 5;//控件列间距

    private int width = 0;
    private int height = 0;
    int maxHeight = 0;// 控件允许的最大高度
    int mTop, mBottom, mLeft, mRight;

    /**
     * When true, every child uses the width and height from setWidthandHeight instead of its own
     * measurement.
     */
    private boolean isFixSize = false;

    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, int horizontalSpacing, int verticalSpacing){
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int h){
        maxHeight = h;
    }

    public void setWidthandHeight(int w, int h){
        width = w;
        height = h;
        isFixSize = true;
    }
    //设置divider 尺寸
    public void setDividerLine(int coldivider, int linedivider)
    {
        dividerLine = linedivider;
        dividerCol = coldivider;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // j is the index of the first child in the current row; maxWidth is the limit for a
        // child's right edge.
        int i = 0, j = 0, mWidth = MeasureSpec.getSize(widthMeasureSpec), maxWidth = mWidth - getPaddingRight(), mCount = getChildCount();
        mLeft = 0;
        mRight = 0;
        // The first row starts 10 dp below the top, whatever the top padding is.
        mTop = ToolUtils.dp2px(getContext(),10);
        mBottom = 0;
        for (j = 0, i = 0; i < mCount; i++) {
            View child = getChildAt(i);
            child.measure(0, 0);
            if(!isFixSize) {
                width = child.getMeasuredWidth();
                height = child.getMeasuredHeight();
                if(height>maxHeight)//如果控件高度大于最大允许高度，设置为最大允许高度
                    height = maxHeight;
            }

            int childw = width, childh = height;
            mRight += childw;
            Position position = new Position();
            // Example: with maxWidth 300, left padding 0, dividerCol 0 and children 100 px wide,
            // the lefts are 0, 100 and 200. The third child's right edge, 300, reaches maxWidth,
            // so that child wraps to a new row.
            mLeft = getPosition(i - j, i);
            mRight = mLeft + width;//右边指定x位置
            if (mRight >= maxWidth) {
                j = i;
                mLeft = getPaddingLeft();
                mRight = mLeft + width;
                // The row advance uses the wrapping child's own height plus dividerLine.
                mTop += dividerLine + childh;//组件按行添加 下边纵坐标
            }
            // A child narrower than maxHeight gets a box maxHeight tall; any other child keeps its
            // own height.
            if(width<maxHeight){
                //控件宽度小于最大高度限制：底边按最大高度计算
                mBottom = mTop + maxHeight;
            }else{
                mBottom = mTop + height;
            }

            position.left = mLeft;
            position.top = mTop;
            position.right = mRight;
            position.bottom = mBottom;
            map.put(child, position);
        }
        // Height is the last child's bottom plus bottom padding; with no children mBottom stays 0
        // and only the padding counts.
        setMeasuredDimension(mWidth, mBottom + getPaddingBottom());//设置父容器高度
    }

    protected android.widget.LinearLayout.LayoutParams generateDefaultLayoutParams() {
        // Used when addView is called without params; onMeasure measures children with
        // unconstrained specs, so it never reads these sizes.
        return new LinearLayout.LayoutParams(1, 1);// 默认为1，1
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // A child with no stored rectangle is logged and left unpositioned.
            Position pos = map.get(child);
            if (pos != null) {
                child.layout(pos.left, pos.top, pos.right, pos.bottom);
            } else {
                LogUtils.i("MyLayout---->error");
            }
        }

    }

    // 得到第i个子节点左坐标的横坐标.
    // IndexInRow是在本行的位置,第一个是0.
    public int getPosition(int IndexInRow, int childIndex) {
        // Recursively adds up the widths of the IndexInRow children before childIndex, plus one
        // dividerCol each, starting from the left padding. Example: IndexInRow 2, preceding widths
        // 80 and 60 and dividerCol 5 give padding + 85 + 65.
        if (IndexInRow > 0)
            return getPosition(IndexInRow - 1, childIndex - 1) +
                    (isFixSize?(width+dividerCol):(getChildAt(childIndex - 1).getMeasuredWidth() + dividerCol));
        else
            return getPaddingLeft();
    }
}
