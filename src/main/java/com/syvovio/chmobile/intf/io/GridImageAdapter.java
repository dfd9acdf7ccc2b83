/*
 * Backs a GridView of image paths with a checkbox on each cell and lets the user pick up to maxNum
 * of them. getView reuses recycled cells, tags each image view with its path and asks
 * NativeImageLoader for a bitmap; a bitmap that arrives later is placed by finding the view that
 * still carries that path. Selection lives in selectMap and count, keyed by list position, and
 * getSelectItems turns it back into paths.
 */
package com.syvovio.chmobile.intf.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GridImageAdapter extends BaseAdapter {

    private List<String> list = null;
    private Context context = null;
    /**
     * Selection limit; 0 or below means no limit.
     */
    private int maxNum = 0;
    protected LayoutInflater inflater = null;
    /**
     * Last size reported by any cell's measure listener, shared by all cells and passed to the
     * loader as the target size; (0, 0) until the first measure.
     */
    private Point point = new Point(0, 0);
    private GridView gridView = null;
    /**
     * Position to checked state; a position is absent until first tapped, and unchecking keeps it
     * with false.
     */
    private HashMap<Integer, Boolean> selectMap = new HashMap<Integer, Boolean>();
    /**
     * Number of true entries in selectMap, kept in step by the click handler.
     */
    private int count = 0;

    public GridImageAdapter(Context context, List<String> list, GridView gridView, int maxNum) {
        this.list = list;
        this.gridView = gridView;
        this.context = context;
        this.maxNum = maxNum;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        final String path = list.get(position);
        final ViewHolder holder;
        if (convertView == null) {

            // Layout and view ids are looked up by name at run time, so these resource names must
            // exist in the package's resources.
            convertView = inflater.inflate(context.getResources().getIdentifier("chjssdk_item_img_grid", "layout", context.getPackageName()), null);
            holder = new ViewHolder();
            holder.imageView = (GridImageView) convertView.findViewById(context.getResources().getIdentifier("item_image", "id", context.getPackageName()));
            holder.checkBox = (CheckBox) convertView.findViewById(context.getResources().getIdentifier("item_checkbox", "id", context.getPackageName()));
            holder.imageView.setOnMeasureListener(new GridImageView.OnMeasureListener() {

                @Override
                public void onMeasureSize(int width, int height) {
                    point.set(width, height);
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled cell gets the placeholder at once so the previous path's bitmap does not
            // stay visible while the new one loads.
            holder.imageView.setImageResource(context.getResources().getIdentifier("chjssdk_bg_img_grid_item", "drawable", context.getPackageName()));

        }
        // The path tag is what the loader callback searches for; once this cell is rebound to
        // another path, a late bitmap for the old path finds no view and is not shown.
        holder.imageView.setTag(path);
        // The checkbox ignores taps, so selection changes only through the image click handler
        // below.
        holder.checkBox.setClickable(false);
        holder.imageView.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                if (selectMap.containsKey(position)) {
                    boolean isChecked = selectMap.get(position);

                    if (isChecked) {
                        holder.checkBox.setChecked(false);
                        selectMap.put(position, false);
                        count--;
                    } else {
                        // A new check is allowed when there is no limit or count has not reached
                        // it: with maxNum 3 and count 3 a tap on an unchecked image does nothing,
                        // while unchecking still works.
                        if (maxNum <= 0 || count != maxNum) {
                            holder.checkBox.setChecked(true);
                            selectMap.put(position, true);
                            count++;
                        }

                    }
                } else {
                    if (maxNum <= 0 || count != maxNum) {
                        holder.checkBox.setChecked(true);
                        selectMap.put(position, true);
                        count++;
                    }
                }
            }
        });
        // Restores the stored state for this position, since a recycled checkbox may still show
        // another position's state.
        holder.checkBox.setChecked(selectMap.containsKey(position) ? selectMap.get(position) : false);
        Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(path, point, new NativeImageLoader.NativeImageCallBack() {
            @Override
            public void onImageLoader(Bitmap bitmap, String path) {
                ImageView mImageView = (ImageView) gridView.findViewWithTag(path);
                if (bitmap != null && mImageView != null) {
                    mImageView.setImageBitmap(bitmap);
                }
            }
        });
        // When the loader returns a bitmap straight away it is shown now; otherwise the
        // placeholder stays until the callback above finds the view.
        if (bitmap != null) {
            holder.imageView.setImageBitmap(bitmap);
        } else {
            holder.imageView.setImageResource(context.getResources().getIdentifier("chjssdk_bg_img_grid_item", "drawable", context.getPackageName()));
        }
        return convertView;
    }

    /**
     * Collects the paths of positions whose value is true; the order follows HashMap iteration,
     * not necessarily grid order.
     */
    public ArrayList<String> getSelectItems() {
        ArrayList<String> pathlist = new ArrayList<>();
        Iterator<Map.Entry<Integer, Boolean>> iter = selectMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Boolean> entry = iter.next();
            if (entry.getValue()) {
                pathlist.add(list.get(entry.getKey()));
            }
        }
        return pathlist;
    }

    public static class ViewHolder {
        public GridImageView imageView;
        public CheckBox checkBox;
    }
}
