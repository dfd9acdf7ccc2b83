/*
 * ImageView that reports its measured width and height to one listener after each measure pass, so
 * callers can size image decoding to the grid cell.
 */
package com.syvovio.chmobile.intf.io;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 图片网格的单元格，测量完成后把自身尺寸告诉监听者（用于按格子大小解码图片）
 */
public class GridImageView extends ImageView {

    public interface OnMeasureListener {
        void onMeasureSize(int width, int height);
    }

    private OnMeasureListener onMeasureListener;

    public GridImageView(Context context) {
        super(context);
    }

    public GridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMeasureListener(OnMeasureListener onMeasureListener) {
        this.onMeasureListener = onMeasureListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs on every onMeasure, which can happen several times per layout, so the listener sees
        // each result.
        if (onMeasureListener != null) {
            onMeasureListener.onMeasureSize(getMeasuredWidth(), getMeasuredHeight());
        }
    }
}
