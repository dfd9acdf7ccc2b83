// Stand-in for xUtils 2.x (com.lidroid.xutils): handle of a running request; cancel() stops it and silences its callbacks.
package com.lidroid.xutils.http;

public class HttpHandler<T> {
    private volatile boolean cancelled;

    protected HttpHandler() {
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
