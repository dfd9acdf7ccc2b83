/*
 * Callback for a token flow: subclasses must implement onSuccess and onFailure, while the step
 * hooks for token postponement, cloud token, cloud user info and ORG user info only log by default
 * and can be overridden one at a time.
 */
package com.syvovio.camp.touchc.auth;

import com.lidroid.xutils.util.LogUtils;

public abstract class TokenCallBack {
	public abstract void onSuccess();
	public abstract void onFailure();
	public void onTokenPostponeSuccess() {
		LogUtils.i("TokenCallBack..onTokenPostponeSuccess");
	}
	public void onTokenPostponeFailure() {
		LogUtils.i("TokenCallBack..onTokenPostponeFailure");
	}
	public void getCloudTokenSuccess() {
		LogUtils.i("TokenCallBack..getCloudTokenSuccess");
	}
	public void getCloudTokenFailure() {
		LogUtils.i("TokenCallBack..getCloudTokenFailure");
	}
	public void getCloudUserInfoSuccess() {
		LogUtils.i("TokenCallBack..getCloudUserInfoSuccess");
	}
	public void getCloudUserInfoFailure() {
		LogUtils.i("TokenCallBack..getCloudUserInfoFailure");
	}
	public void getORGUserInfoSuccess() {
		LogUtils.i("TokenCallBack..getORGUserInfoSuccess");
	}
	public void getORGUserInfoFailure() {
		LogUtils.i("TokenCallBack..getORGUserInfoFailure");
	}
}
