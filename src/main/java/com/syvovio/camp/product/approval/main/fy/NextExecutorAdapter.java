/*
 * Adapts the shared list of NextExecutorItem objects to the executor ListView, drawing each row as
 * a checkbox plus a name. The activity mutates the same list and calls notifyDataSetChanged, and
 * each redraw reads isSelected afresh.
 */
package com.syvovio.camp.product.approval.main.fy;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvovio.camp.R;

import java.util.List;

public class NextExecutorAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<NextExecutorItem> executorList;

    public NextExecutorAdapter(LayoutInflater inflater, List<NextExecutorItem> executorList) {
        this.inflater = inflater;
        this.executorList = executorList;
    }

    @Override
    public int getCount() {
        return executorList.size();
    }

    @Override
    public Object getItem(int i) {
        return executorList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, since items carry no identifier of their own.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the recycled view is ignored, so each row is
        // rebuilt from its item's state. Passing null as the parent means the layout root's params
        // are not applied.
        View view1 = inflater.inflate(R.layout.approve_list_item_executor, null);
        CheckBox chose = (CheckBox) view1.findViewById(R.id.cb_chose);

        NextExecutorItem currentExecutor = executorList.get(i);
        if (currentExecutor.isSelected()) {
            chose.setChecked(true);
        } else {
            chose.setChecked(false);
        }

        TextView textView = (TextView) view1.findViewById(R.id.tv_executor);
        textView.setText(currentExecutor.getExecutorName());

        return view1;
    }
}
