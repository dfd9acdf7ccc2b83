/*
 * An edit field that calls its listener's process method on a touch-down while isMoved is false.
 * The method then sets isMoved to true. Because isMoved is static, every instance shares it, so
 * after one instance fires, the others stop firing too.
 */
package com.melvitix.sh.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.melvitix.powerenter.PEEditText;

public class LocalSAEditText extends PEEditText
{

	public static boolean isMoved = false;
	private LocalListener ll = null;
	
	public LocalSAEditText(Context context)
	{
		super(context);
	}

	public LocalSAEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Notifies the listener once and marks isMoved.
	 */
	public void localprocess()
	{
		// With no listener set, nothing happens and isMoved stays false, so a later touch can
		// still fire.
		if (ll != null){
			ll.process();
			isMoved=true;
		}
		
	}

	public void setLocalListener(LocalListener ll)
	{
		this.ll = ll;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					Utils.printlnMessage(isMoved);
					if(isMoved==false){
						localprocess();
					}
					break;
				}
				// The event is always passed on, so normal editing keeps working.
				return super.onTouchEvent(event);
	}

}
