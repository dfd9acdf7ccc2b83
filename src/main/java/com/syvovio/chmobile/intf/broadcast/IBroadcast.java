/*
 * Contract for sending a broadcast with a text payload and for adding or removing a receiver per
 * action string.
 */
package com.syvovio.chmobile.intf.broadcast;

public interface IBroadcast {
	public boolean broadcast(String action,String context);
	
	public void registerBroadcast(String action);
	
	public void unregisterBroadcast(String action);

}
