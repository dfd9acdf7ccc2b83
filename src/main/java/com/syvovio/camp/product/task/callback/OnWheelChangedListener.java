package com.syvovio.camp.product.task.callback;

import com.syvovio.camp.product.task.view.WheelView;

/**
 * Wheel changed listener interface.
 * <p>The onChanged() method is called whenever current wheel positions is changed:
 * <li> New Wheel position is set
 * <li> Wheel view is scrolled
 */
public interface OnWheelChangedListener {
    
    /**
     * Callback method to be invoked when current item changed
     * @param wheel the wheel view whose state has changed
     * @param wheelnum wheel number
     * @param position the current item of the wheel wheelnum
     */
    void onChanged(WheelView wheel, int wheelnum, int position);
}
