/*
 * Row model for the executor list: a display name plus a selection flag that the activity toggles
 * and the adapter renders as a checkbox.
 */
package com.syvovio.camp.product.approval.main.fy;

public class NextExecutorItem {
    private String executorName;
    private boolean isSelected;

    public NextExecutorItem(String executorName, boolean isSelected) {
        this.executorName = executorName;
        this.isSelected = isSelected;
    }

    public String getExecutorName() {
        return executorName;
    }

    public void setExecutorName(String executorName) {
        this.executorName = executorName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Only changes the flag. The row updates once the caller notifies the adapter.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
