/*
 * Finds the current city off the main thread and stores it in shared preferences. doInBackground
 * reverse-geocodes the network provider's last known position to the locality of the first
 * address. It returns null when any piece is missing or an exception occurs. onPostExecute runs on
 * the main thread and writes only a non-null city, so a failed lookup keeps the previous value.
 */
package com.syvovio.camp.touchc.modules.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.SysUtil;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;
import java.util.Locale;

/**
 * 定位当前城市，保存到 Constant.Sys.LOCAL_CITY
 */
public class Location extends AsyncTask<Void, Void, String> {
	private Context context;

	public Location(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Uses only the cached fix, so nothing is looked up when the network provider has
			// none.
			android.location.Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location == null || !Geocoder.isPresent()) {
				return null;
			}
			List<Address> addresses = new Geocoder(context, Locale.getDefault())
					.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getLocality();
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String city) {
		if (city != null) {
			SysUtil.getSp(context).edit().putString(Constant.Sys.LOCAL_CITY, city).apply();
		}
	}
}
