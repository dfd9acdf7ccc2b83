// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): engine initialisation callback.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
