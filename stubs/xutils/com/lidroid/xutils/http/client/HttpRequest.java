// Stand-in for xUtils 2.x (com.lidroid.xutils): holder of the HttpMethod enum.
package com.lidroid.xutils.http.client;

public class HttpRequest {
    private HttpRequest() {
    }

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }
}
