/*
 * A callback pair; LocalSAEditText calls only process, on touch-down.
 */
package com.melvitix.sh.util;

public interface LocalListener {
	public void process();
	public void process2();
}
