// Stand-in for xUtils 2.x (com.lidroid.xutils): a finished response (result, status, headers).
package com.lidroid.xutils.http;

import org.apache.http.Header;

public class ResponseInfo<T> {
    public T result;
    public int statusCode;
    /** The Content-Type response header; its value is null when the server sent none. */
    public Header contentType;
    private final Header[] headers;

    public ResponseInfo(int statusCode, Header[] headers, Header contentType, T result) {
        this.statusCode = statusCode;
        this.headers = headers == null ? new Header[0] : headers;
        this.contentType = contentType;
        this.result = result;
    }

    /** First response header with this name (case-insensitive), or null. */
    public Header getFirstHeader(String name) {
        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase(name)) {
                return h;
            }
        }
        return null;
    }
}
