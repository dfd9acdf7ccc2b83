package com.syvovio.camp.product.phonebook.util;

import com.syvovio.camp.common.utils.SysUtil;
import com.lidroid.xutils.http.RequestParams;

/**
 * Request helpers of the phonebook.
 */
public class ToolUtils {

    /**
     * Parameters carrying json as the request body, with the common login headers (token, OS,
     * app id) and Content-Type application/json; the same as SysUtil.getJsonParams.
     */
    public static RequestParams getLoginJsonParams(String json) {
        return SysUtil.getJsonParams(json);
    }
}
