package com.syvovio.camp.common.modules;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syvovio.camp.R;

/**
 * 圆形头像. The image is scaled to fill the circle (centre crop), whatever the scale type.
 * Attributes: civ_border_width, civ_border_color, civ_border_overlay (the border is drawn over
 * the image instead of around it) and civ_fill_color (painted behind the image).
 */
public class CircleImage extends ImageView {

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();

    private int borderWidth;
    private boolean borderOverlay;

    /** The bitmap the current shader was made from. */
    private Bitmap shaderBitmap;
    /** A drawable that is not a BitmapDrawable, and the bitmap drawn from it. */
    private Drawable drawnDrawable;
    private Bitmap drawnBitmap;

    public CircleImage(Context context) {
        this(context, null);
    }

    public CircleImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImage, defStyle, 0);
        borderWidth = a.getDimensionPixelSize(R.styleable.CircleImage_civ_border_width, 0);
        borderOverlay = a.getBoolean(R.styleable.CircleImage_civ_border_overlay, false);
        borderPaint.setColor(a.getColor(R.styleable.CircleImage_civ_border_color, Color.BLACK));
        fillPaint.setColor(a.getColor(R.styleable.CircleImage_civ_fill_color, Color.TRANSPARENT));
        a.recycle();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float outer = Math.min(w, h) / 2f;
        float inner = borderOverlay ? outer : outer - borderWidth;

        if (fillPaint.getColor() != Color.TRANSPARENT) {
            canvas.drawCircle(cx, cy, inner, fillPaint);
        }
        Bitmap bitmap = bitmapOf(getDrawable(), Math.round(2 * inner));
        if (bitmap != null) {
            if (bitmap != shaderBitmap) {
                shaderBitmap = bitmap;
                bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            }
            float scale = Math.max(2 * inner / bitmap.getWidth(), 2 * inner / bitmap.getHeight());
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
            bitmapPaint.getShader().setLocalMatrix(shaderMatrix);
            canvas.drawCircle(cx, cy, inner, bitmapPaint);
        }
        if (borderWidth > 0) {
            canvas.drawCircle(cx, cy, outer - borderWidth / 2f, borderPaint);
        }
    }

    /**
     * The drawable's own bitmap, or for other drawables a square of the given size drawn from it.
     * A drawn bitmap is kept until the drawable or the size changes.
     */
    private Bitmap bitmapOf(Drawable drawable, int size) {
        if (drawable == null || size <= 0) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable == drawnDrawable && drawnBitmap.getWidth() == size) {
            return drawnBitmap;
        }
        int bw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
        int bh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
        float scale = Math.max((float) size / bw, (float) size / bh);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect bounds = drawable.copyBounds();
        int left = Math.round((size - bw * scale) / 2f);
        int top = Math.round((size - bh * scale) / 2f);
        drawable.setBounds(left, top, left + Math.round(bw * scale), top + Math.round(bh * scale));
        drawable.draw(canvas);
        drawable.setBounds(bounds);
        drawnDrawable = drawable;
        drawnBitmap = bitmap;
        return bitmap;
    }

    /** A drawable that changed its look is drawn again on the next onDraw. */
    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (drawable == drawnDrawable) {
            drawnDrawable = null;
        }
        super.invalidateDrawable(drawable);
    }
}
