package com.syvovio.camp.product.phonebook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.syvovio.camp.common.modules.CircleImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Round group icon: the app's round avatar view, plus setImageBitmaps, which puts up to four
 * member avatars together in one picture (1: whole; 2: left and right halves; 3: left half and two
 * right quarters; 4 or more: the first four in a 2x2 grid).
 */
public class CircularImageView extends CircleImage {
    /** Side of the composed picture in px; the view scales it to its own size. */
    private static final int SIZE = 180;
    /** White gap between the tiles in px. */
    private static final int GAP = 3;

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageBitmaps(ArrayList<Bitmap> bitmaps) {
        List<Bitmap> list = new ArrayList<Bitmap>();
        if (bitmaps != null) {
            for (Bitmap b : bitmaps) {
                if (b != null && !b.isRecycled() && list.size() < 4) {
                    list.add(b);
                }
            }
        }
        if (list.isEmpty()) {
            setImageDrawable(null);
            return;
        }
        if (list.size() == 1) {
            setImageBitmap(list.get(0));
            return;
        }
        int half = SIZE / 2;
        List<Rect> cells = new ArrayList<Rect>();
        if (list.size() == 2) {
            cells.add(new Rect(0, 0, half - GAP / 2, SIZE));
            cells.add(new Rect(half + GAP / 2, 0, SIZE, SIZE));
        } else {
            cells.add(list.size() == 3 ? new Rect(0, 0, half - GAP / 2, SIZE)
                    : new Rect(0, 0, half - GAP / 2, half - GAP / 2));
            cells.add(new Rect(half + GAP / 2, 0, SIZE, half - GAP / 2));
            cells.add(new Rect(half + GAP / 2, half + GAP / 2, SIZE, SIZE));
            if (list.size() == 4) {
                cells.add(new Rect(0, half + GAP / 2, half - GAP / 2, SIZE));
            }
        }
        Bitmap out = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < cells.size(); i++) {
            Bitmap b = list.get(i);
            Rect dst = cells.get(i);
            canvas.drawBitmap(b, centreCrop(b.getWidth(), b.getHeight(), dst), dst, paint);
        }
        setImageBitmap(out);
    }

    /** The largest centred part of a w x h picture with the same shape as dst. */
    private static Rect centreCrop(int w, int h, Rect dst) {
        if ((long) w * dst.height() > (long) h * dst.width()) {
            int cw = (int) ((long) h * dst.width() / dst.height());
            return new Rect((w - cw) / 2, 0, (w - cw) / 2 + cw, h);
        }
        int ch = (int) ((long) w * dst.height() / dst.width());
        return new Rect(0, (h - ch) / 2, w, (h - ch) / 2 + ch);
    }
}
