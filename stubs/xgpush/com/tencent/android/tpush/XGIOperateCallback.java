// Stand-in for the XG push SDK (com.tencent.android.tpush): callback for push registration results.
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    /** data.toString() is the device token; flag is 0. */
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
