// Stand-in for the secure keyboard vendor's PEWebProxyBridge (the real component can't be had): the JS object
// "ProxyBridge" that would offer the vendor's keyboard to a page's password inputs; web inputs here use the
// system keyboard, so it offers nothing.
package com.melvitix.powerenter;

import android.app.Activity;
import android.webkit.WebView;

public class PEWebProxyBridge {
    public PEWebProxyBridge(Activity activity, WebView webView) {
    }
}
