// Stand-in for xUtils 2.x (com.lidroid.xutils): async HTTP over HttpURLConnection, callbacks posted to the main looper.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicHeader;

/**
 * Sends each request through HttpURLConnection on one of four daemon threads and posts callbacks
 * to the main looper. xUtils builds its requests on Apache HttpClient instead. HttpURLConnection
 * follows same-protocol redirects by default, and this stub treats any final status of 300 or more
 * as a failure.
 */
public class HttpUtils {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "xutils-http");
        t.setDaemon(true);
        return t;
    });
    private static final Pattern DISPOSITION_NAME =
            Pattern.compile("filename\\*?\\s*=\\s*(?:[\\w-]+'[\\w-]*')?\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
    private static final long LOADING_INTERVAL_MS = 100;

    private final int timeoutMs;
    private CookieStore cookieStore;

    public HttpUtils() {
        this(15000);
    }

    public HttpUtils(int connTimeoutMs) {
        this.timeoutMs = connTimeoutMs;
    }

    /** Accepted for compatibility; responses are never cached. */
    public HttpUtils configHttpCacheSize(int size) {
        return this;
    }

    /** The store's cookies are sent as a Cookie header with every request. */
    public HttpUtils configCookieStore(CookieStore store) {
        this.cookieStore = store;
        return this;
    }

    public <T> HttpHandler<T> send(HttpMethod method, String url, RequestCallBack<T> callBack) {
        return send(method, url, null, callBack);
    }

    public <T> HttpHandler<T> send(HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
        return start(new Task<T>(method, url, params, callBack, null, false));
    }

    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
        return download(url, target, null, false, false, callBack);
    }

    public HttpHandler<File> download(String url, String target, RequestParams params, RequestCallBack<File> callBack) {
        return download(url, target, params, false, false, callBack);
    }

    /** autoResume is accepted but the file is always fetched whole; autoRename renames to the server's file name. */
    public HttpHandler<File> download(String url, String target, RequestParams params, boolean autoResume,
                                      boolean autoRename, RequestCallBack<File> callBack) {
        return start(new Task<File>(HttpMethod.GET, url, params, callBack, new File(target), autoRename));
    }

    private <T> HttpHandler<T> start(Task<T> task) {
        task.post(() -> task.callBack.onStart());
        EXECUTOR.execute(task);
        return task;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The url with its non-ASCII characters percent-encoded as UTF-8, as xUtils' URI builder sends them. */
    private static String ascii(String url) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); i += Character.charCount(url.codePointAt(i))) {
            String ch = new String(Character.toChars(url.codePointAt(i)));
            sb.append(ch.charAt(0) < 0x80 ? ch : encode(ch));
        }
        return sb.toString();
    }

    private static String formEncode(List<NameValuePair> pairs) {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair p : pairs) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(p.getName())).append('=').append(encode(p.getValue()));
        }
        return sb.toString();
    }

    private final class Task<T> extends HttpHandler<T> implements Runnable {
        private final HttpMethod method;
        private final String url;
        private final RequestParams params;
        final RequestCallBack<T> callBack;
        private final File target;
        private final boolean autoRename;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private volatile HttpURLConnection connection;
        private long lastLoadingAt;
        private long lastReported = -1;

        Task(HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack, File target,
             boolean autoRename) {
            this.method = method;
            this.url = url;
            this.params = params == null ? new RequestParams() : params;
            this.callBack = callBack;
            this.target = target;
            this.autoRename = autoRename;
        }

        @Override
        public void cancel() {
            super.cancel();
            HttpURLConnection c = connection;
            if (c != null) {
                Thread t = new Thread(c::disconnect, "xutils-http-cancel");
                t.setDaemon(true);
                t.start();
            }
        }

        /** Runs r on the main looper unless the request was cancelled by then. */
        void post(Runnable r) {
            if (callBack == null) {
                return;
            }
            mainHandler.post(() -> {
                if (!isCancelled()) {
                    r.run();
                }
            });
        }

        private void loading(long total, long current, boolean force) {
            long now = System.currentTimeMillis();
            if (current != lastReported && (force || now - lastLoadingAt >= LOADING_INTERVAL_MS)) {
                lastLoadingAt = now;
                lastReported = current;
                // Only download progress is reported, always with isUploading false. xUtils can
                // also report upload progress, with isUploading true.
                post(() -> callBack.onLoading(total, current, false));
            }
        }

        @Override
        public void run() {
            if (isCancelled()) {
                return;
            }
            HttpURLConnection conn = null;
            try {
                conn = open();
                connection = conn;
                int status = conn.getResponseCode();
                if (isCancelled()) {
                    return;
                }
                List<Header> headerList = new ArrayList<>();
                for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                    if (e.getKey() == null) {
                        continue;
                    }
                    for (String v : e.getValue()) {
                        headerList.add(new BasicHeader(e.getKey(), v));
                    }
                }
                Header[] headers = headerList.toArray(new Header[0]);
                Header contentType = new BasicHeader("Content-Type", conn.getContentType());
                if (status >= 300) {
                    InputStream err = conn.getErrorStream();
                    String body = err == null ? "" : readText(err, -1, false);
                    if (isCancelled()) {
                        return;
                    }
                    // The failure message is the server's error body, or an empty string when
                    // there is none. xUtils passes the status line's reason phrase instead.
                    HttpException ex = new HttpException(status, body);
                    post(() -> callBack.onFailure(ex, body));
                    return;
                }
                long total = conn.getContentLengthLong();
                Object result;
                if (target != null) {
                    result = saveTo(conn, total);
                } else {
                    result = readText(conn.getInputStream(), total, true);
                }
                if (isCancelled()) {
                    return;
                }
                @SuppressWarnings("unchecked")
                ResponseInfo<T> info = new ResponseInfo<>(status, headers, contentType, (T) result);
                post(() -> callBack.onSuccess(info));
            } catch (Exception e) {
                if (isCancelled()) {
                    return;
                }
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                HttpException ex = new HttpException(0, msg, e);
                post(() -> callBack.onFailure(ex, msg));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private HttpURLConnection open() throws IOException {
            String fullUrl = url;
            if (!params.getQueryStringParams().isEmpty()) {
                String query = formEncode(params.getQueryStringParams());
                if (fullUrl.endsWith("?") || fullUrl.endsWith("&")) {
                    fullUrl = fullUrl + query;
                } else {
                    fullUrl = fullUrl + (fullUrl.contains("?") ? "&" : "?") + query;
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(ascii(fullUrl)).openConnection();
            connection = conn;
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod(method.name());
            conn.setUseCaches(false);
            boolean hasContentType = false;
            for (Header h : params.getHeaders()) {
                if (h.getName().equalsIgnoreCase("Content-Type")) {
                    hasContentType = true;
                    conn.setRequestProperty(h.getName(), h.getValue());
                } else {
                    conn.addRequestProperty(h.getName(), h.getValue());
                }
            }
            if (cookieStore != null) {
                StringBuilder cookies = new StringBuilder();
                Date now = new Date();
                for (Cookie c : cookieStore.getCookies()) {
                    if (c.isExpired(now)) {
                        continue;
                    }
                    if (cookies.length() > 0) {
                        cookies.append("; ");
                    }
                    cookies.append(c.getName()).append('=').append(c.getValue());
                }
                if (cookies.length() > 0) {
                    conn.addRequestProperty("Cookie", cookies.toString());
                }
            }
            if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                HttpEntity entity = params.getBodyEntity();
                byte[] form = null;
                String bodyType = null;
                if (entity != null) {
                    bodyType = entity.getContentType() == null ? null : entity.getContentType().getValue();
                } else if (!params.getBodyParams().isEmpty()) {
                    form = formEncode(params.getBodyParams()).getBytes(StandardCharsets.UTF_8);
                    bodyType = "application/x-www-form-urlencoded; charset=UTF-8";
                }
                if (entity != null || form != null) {
                    if (!hasContentType && bodyType != null) {
                        conn.setRequestProperty("Content-Type", bodyType);
                    }
                    conn.setDoOutput(true);
                    try (OutputStream out = conn.getOutputStream()) {
                        if (entity != null) {
                            entity.writeTo(out);
                        } else {
                            out.write(form);
                        }
                    }
                }
            }
            return conn;
        }

        private String readText(InputStream in, long total, boolean report) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream is = in) {
                byte[] chunk = new byte[8192];
                int n;
                long current = 0;
                while (!isCancelled() && (n = is.read(chunk)) != -1) {
                    buf.write(chunk, 0, n);
                    current += n;
                    if (report) {
                        loading(total, current, false);
                    }
                }
                if (report && current > 0) {
                    loading(total, current, true);
                }
            }
            // The text is always decoded as UTF-8, whatever charset the response's Content-Type
            // names.
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }

        private File saveTo(HttpURLConnection conn, long total) throws IOException {
            File parent = target.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            long current = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] chunk = new byte[8192];
                int n;
                while (!isCancelled() && (n = in.read(chunk)) != -1) {
                    out.write(chunk, 0, n);
                    current += n;
                    loading(total, current, false);
                }
            }
            if (isCancelled()) {
                return target;
            }
            loading(total, current, true);
            if (!autoRename) {
                return target;
            }
            String name = serverFileName(conn);
            if (name == null || name.isEmpty() || name.equals(target.getName())) {
                return target;
            }
            File renamed = new File(target.getAbsoluteFile().getParentFile(), name);
            if (renamed.exists()) {
                renamed.delete();
            }
            return target.renameTo(renamed) ? renamed : target;
        }

        private String serverFileName(HttpURLConnection conn) {
            String name = null;
            String disposition = conn.getHeaderField("Content-Disposition");
            if (disposition != null) {
                Matcher m = DISPOSITION_NAME.matcher(disposition);
                if (m.find()) {
                    name = m.group(1).trim();
                }
            }
            if (name == null || name.isEmpty()) {
                String path = conn.getURL().getPath();
                name = path == null ? null : path.substring(path.lastIndexOf('/') + 1);
            }
            if (name != null) {
                name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                if (name.equals(".") || name.equals("..")) {
                    name = null;
                }
            }
            return name;
        }
    }
}
