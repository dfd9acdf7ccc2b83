/*
 * Wraps a Baidu LocationClient and keeps it for the object's lifetime.
 */
package com.syvovio.camp.product.task.utils;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * 百度定位：创建即开始定位，定位结果交给传入的监听器，stopLocation 停止
 */
public class LocationFactory {
	private final LocationClient client;

	public LocationFactory(Context context, BDLocationListener listener) {
		// The application context is used so the client does not hold the activity that created
		// it.
		client = new LocationClient(context.getApplicationContext());
		client.registerLocationListener(listener);
		client.start();
	}

	/**
	 * Until this is called, the registered listener keeps receiving results.
	 */
	public void stopLocation() {
		client.stop();
	}
}
