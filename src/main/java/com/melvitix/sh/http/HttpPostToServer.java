/*
 * Posts form-encoded parameters to a server and turns the reply into a JSON string, raw bytes, a
 * stream or a bitmap. Constant.strCookie carries the session: each POST sends it as the Cookie
 * header, and a 200 reply's Set-Cookie value replaces it, so calls depend on the order they run
 * in. PostToServer maps the server's many reply codes onto a smaller set of _RejCode values and
 * turns network or parsing failures into a JSON error object instead of an exception.
 * PostToServerImg returns body bytes and shows an alert dialog on failure.
 */
package com.melvitix.sh.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melvitix.sh.util.Component;
import com.melvitix.sh.util.Constant;
import com.melvitix.sh.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpPostToServer {

    public static String SESSIONID = "";

    /**
     * Delegates to the static overload; the null parameter map becomes an empty map there.
     */
    public String PostToServer(String ActionName) throws Exception {

        return PostToServer(ActionName, null);
    }

    /**
     * 向服务器端post数据
     *
     * @param ActionName 请求地址
     * @param parameter  请求的参数
     */
    public static String PostToServer(String ActionName, Map parameter) {
        // A null map is replaced by an empty HashMap before Utils.prepareRequestCommFields runs. A
        // map passed in by the caller is changed in place, because the loop below turns its null
        // values into empty strings.
        if (parameter == null)
            parameter = new HashMap();
        Utils.prepareRequestCommFields(parameter);
        Utils.printlnMessage("通信层上行路径1：" + ActionName);
        Utils.printlnMessage("通讯层上行时间1：" + System.currentTimeMillis() / 1000);
        Utils.printlnMessage("通讯层上行会话1：");
        Utils.printlnMessage("通信层上行参数1：");
        Utils.printlnMessage(parameter);
        if (parameter != null) {
            Iterator iterator = parameter.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                if (parameter.get(key) == null) {
                    parameter.put(key, "");
                }
            }
        }
        HttpParams httpParams = new BasicHttpParams();

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the https scheme is registered, on port 443, so ActionName is expected to be an
        // https URL; a URL with another scheme fails in execute and ends in the generic error JSON
        // from the outer catch.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        HttpClient mHttpClient = new DefaultHttpClient(cm, httpParams);

        HttpUriRequest request = new HttpPost(ActionName);
        // Sends the session cookie stored by the last request, in this class or in GetToServer,
        // that saw a Set-Cookie header.
        request.setHeader("Cookie", Constant.strCookie);
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        request.addHeader("User-Agent", "CSII-MOBILE-EBANK" + " MBL.ANDROID");
        request.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*");
        request.addHeader("Connection", "Keep-Alive");
        JSONObject result1 = new JSONObject();
        try {
            Utils.printlnMessage("============开始请求数据=======");
            // Null values are replaced by "" again because toString is called on each one. An
            // empty map attaches no entity, so the POST goes out with no body.
            if (parameter != null && parameter.size() > 0) {
                List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
                Iterator iterator = parameter.keySet().iterator();
                String key = null;
                while (iterator.hasNext()) {
                    key = iterator.next().toString();
                    if (parameter.get(key) == null) {
                        parameter.put(key, "");
                    }
                    param.add(new BasicNameValuePair(key, parameter.get(key).toString()));
                }
                ((HttpPost) request).setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
            }

            // Read timeout 120 s and connect timeout 200 s, both given in milliseconds.
            mHttpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 120000);
            mHttpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 200000);

            HttpResponse response = mHttpClient.execute(request);
            Utils.printlnMessage("----response--" + request.getURI());
            int res = response.getStatusLine().getStatusCode();
            if (res == 200) {
                Utils.printlnMessage("==========请求响应成功返回200======");
                if (response.getAllHeaders().length > 0) {
                    // Only the part before the first ';' is kept, so "JSESSIONID=ab12; Path=/"
                    // becomes "JSESSIONID=ab12"; when several Set-Cookie headers arrive, the last
                    // one wins.
                    for (int i = 0; i < response.getAllHeaders().length; i++) {
                        String name = response.getAllHeaders()[i].getName();
                        String value = response.getAllHeaders()[i].getValue();
                        if (name.equals("Set-Cookie")) {
                            Constant.strCookie = value.split(";")[0];
                            Utils.printlnMessage("通讯层下行会话：1");
                        }
                    }
                }
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    String eee = "";
                    try {
                        eee = EntityUtils.toString(httpEntity, HTTP.UTF_8);
                        Utils.printlnMessage("通信层返回路径1：" + ActionName);
                        Utils.printlnMessage("通讯层返回时间1：" + System.currentTimeMillis() / 1000);
                        Utils.printlnMessage("通信层请求成功返回结果=" + eee);
                        JSONObject j = new JSONObject(eee);
                        result1 = j;
                        // The last path segment is compared exactly: ".../getNewTokenName.do"
                        // counts as success whatever the body says, while a query string after
                        // that name stops the match.
                        if (ActionName.split("/")[ActionName.split("/").length - 1].equals("getNewTokenName.do")) {
                            result1.put("_RejCode", "000000");
                        } else if ((j.has("_RejCode") && j.getString("_RejCode").equals("000000")) || (j.has("retCode") && j.getString("retCode").equals("000000"))) {
                            result1.put("_RejCode", "000000");
                            result1.put("retCode", "000000");
                        } else if (j.has("_RejCode") && j.getString("_RejCode").equals("320053")) {
                            result1.put("_RejCode", "999993");
                            result1.put(Constant.JSonError, j.optString(Constant.JSonError, "取款密码错"));
                        } else if (j.has("_RejCode") && j.getString("_RejCode").equals("300351")) {
                            result1.put("_RejCode", "999993");
                            result1.put(Constant.JSonError, j.optString(Constant.JSonError, "账户密码错误"));
                        } else if (j.has("_RejCode") && j.getString("_RejCode").equals("999990")) {        //手机银行登录超时
                            result1.put("_RejCode", "999990");
                            result1.put(Constant.JSonError, j.optString(Constant.JSonError, "手机银行登录超时，请重新登录。"));
                        } else if (j.has("_RejCode") && j.getString("_RejCode").equals("pe.submit_failed")) {
                            result1.put("_RejCode", "999994");
                            result1.put(Constant.JSonError, "网络超时，请稍后再试。");
                        } else if (j.has("_RejCode") && j.getString("_RejCode").equals("uibs.both_user_and_bankid_is_null")) {
                            result1.put("_RejCode", "999990");
                            result1.put(Constant.JSonError, j.optString(Constant.JSonError, "用户超时，请重新登录"));
                        } else if (j.has("_exceptionMessageCode") && j.getString("_exceptionMessageCode").equals("role.invalid_user")) {
                            result1.put("_RejCode", "999990");
                            result1.put(Constant.JSonError, j.optString("_exceptionMessage", "您的会话已被系统强制签退"));
                        } else if (j.has("_exceptionMessageCode") && j.getString("_exceptionMessageCode").equals("role.user_has_not_enough_rights")) {
                            result1.put("_RejCode", "999991");
                            result1.put(Constant.JSonError, j.optString(Constant.JSonError, "操作本交易用户权限不足"));
                        } else if (j.has("_RejCode") && j.getString("_RejCode").equals("role.user_has_not_enough_rights")) {
                            result1.put("_RejCode", "999991");
                            result1.put(Constant.JSonError, j.optString(Constant.JSonError, "操作本交易用户权限不足"));
                        } else if (j.has("_RejCode") && j.getString("_RejCode").equals("888888")) {
                            result1.put("_RejCode", "888888");
                            result1.put(Constant.JSonError, j.getString(Constant.JSonError));
                        } else if (j.has("_RejCode") && j.getString("_RejCode").equals("E01000")) {
                            result1.put("_RejCode", "E01000");
                            result1.put(Constant.JSonError, j.getString(Constant.JSonError));
                        } else {
                            // Any other code, including a body with no recognised code field, is
                            // reported as 999999.
                            result1.put("_RejCode", "999999");
                            result1.put(Constant.JSonError, j.getString(Constant.JSonError));
                        }
                        return result1.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        result1.put("_RejCode", "999999");
                        result1.put("retCode", "999999");
                        result1.put(Constant.JSonError, "通讯异常,请稍后再试!");
                        return result1.toString();
                    }
                } else {
                    result1.put("_RejCode", "999999");
                    result1.put(Constant.JSonError, "通讯异常,请稍后再试!");
                    return result1.toString();
                }
            } else if (res == 404) {
                result1.put("_RejCode", "999999");
                result1.put(Constant.JSonError, "通讯异常,请稍后再试!");
                return result1.toString();
            } else if (res == 500) {
                result1.put("_RejCode", "999999");
                result1.put(Constant.JSonError, "通讯异常,请稍后再试!");
                return result1.toString();
            } else {
                result1.put("_RejCode", "999999");
                result1.put(Constant.JSonError, "通讯异常,请稍后再试!");
            }
        } catch (Exception e) {
            // Connection, timeout and handshake failures land here. An SSLHandshakeException gets
            // a message saying the device date does not match the certificate's validity;
            // everything else gets the generic text.
            e.printStackTrace();
            try {
                if (e instanceof SSLHandshakeException) {
                    result1.put("_RejCode", "999999");
                    result1.put(Constant.JSonError, "系统日期与证书有效日期不符,请设置系统日期");
                    return result1.toString();
                } else {
                    result1.put("_RejCode", "999999");
                    result1.put(Constant.JSonError, "通讯异常,请稍后再试!");
                    return result1.toString();
                }
            } catch (Exception e1) {
                e.printStackTrace();
            }
            return result1.toString();
        } finally {
            // Shuts down this call's own connection manager on every path, including the returns
            // above, so no connection is reused across calls.
            cm.shutdown();
        }
        return result1.toString();
    }

    /**
     * Sends a POST with no body and a 6-second connect timeout; getResponseCode triggers the
     * request. Returns the stream only for status 200, otherwise null, and leaves the connection
     * open for the caller to read and close the stream.
     */
    public InputStream PostToServerStream(String ActionName)
            throws IOException {
        InputStream is = null;
        URL url = new URL(ActionName);
        if (url != null) {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(6000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
                String cookieval = conn.getHeaderField("Set-Cookie");
                if (cookieval != null) {
                    // Keeps the part before the first ';', or the whole value when there is
                    // none.
                    Constant.strCookie = cookieval.split(";")[0];
                }
            }
        }
        Utils.printlnMessage("========返回流====");
        return is;
    }

    /**
     * The image is decoded before finally shuts the client's connection manager down, since the
     * stream depends on it. Returns null on protocol or I/O errors, or when BitmapFactory cannot
     * decode the bytes.
     */
    public static Bitmap getBitmapFromServer(String imagePath) {
        Bitmap pic = null;
        HttpGet request = new HttpGet(imagePath);
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            pic = BitmapFactory.decodeStream(is);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return pic;
    }


    /**
     * 向服务器端post数据，返回响应的原始字节
     *
     * @param ActionName 请求地址
     * @param parameter  请求的参数
     */
    public static byte[] PostToServerImg(Context context, String ActionName, Map parameter) {
        // Builds the same POST as PostToServer but returns the raw body bytes. Failures return
        // null and show an alert through Component.alertDialog with the given context; a status
        // other than 200, 404 or 500 returns null with no alert.
        if (parameter == null)
            parameter = new HashMap();
        Utils.prepareRequestCommFields(parameter);
        Utils.printlnMessage("通信层上行路径：" + ActionName);
        Utils.printlnMessage("通讯层上行时间：" + System.currentTimeMillis() / 1000);
        Utils.printlnMessage("通讯层上行会话：");
        Utils.printlnMessage("通信层上行参数：");
        Utils.printlnMessage(parameter);
        if (parameter != null) {
            Iterator iterator = parameter.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                if (parameter.get(key) == null) {
                    parameter.put(key, "");
                }
            }
        }
        byte[] result = null;
        HttpParams httpParams = new BasicHttpParams();

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        HttpClient mHttpClient = new DefaultHttpClient(cm, httpParams);

        HttpUriRequest request = new HttpPost(ActionName);
        request.setHeader("Cookie", Constant.strCookie);
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        request.addHeader("User-Agent", "CSII-MOBILE-EBANK" + " MBL.ANDROID");
        request.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*");
        request.addHeader("Connection", "Keep-Alive");
        try {
            if (parameter != null && parameter.size() > 0) {
                List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
                Iterator iterator = parameter.keySet().iterator();
                String key = null;
                while (iterator.hasNext()) {
                    key = iterator.next().toString();
                    if (parameter.get(key) == null) {
                        parameter.put(key, "");
                    }
                    param.add(new BasicNameValuePair(key, parameter.get(key).toString()));
                }
                ((HttpPost) request).setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
            }
            mHttpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 120000);
            mHttpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 200000);
            HttpResponse response = mHttpClient.execute(request);
            int res = response.getStatusLine().getStatusCode();
            if (res == 200) {
                // Stores the session cookie as PostToServer does: the text before the first ';' of
                // the last Set-Cookie header.
                if (response.getAllHeaders().length > 0) {
                    for (int i = 0; i < response.getAllHeaders().length; i++) {
                        String name = response.getAllHeaders()[i].getName();
                        String value = response.getAllHeaders()[i].getValue();
                        if (name.equals("Set-Cookie")) {
                            Constant.strCookie = value.split(";")[0];
                            Utils.printlnMessage("通讯层下行会话:");
                        }
                    }
                }
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    try {
                        // The whole body is copied into memory before the stream is closed; a read
                        // failure leaves result null and shows the alert for a failed
                        // verification-code fetch.
                        InputStream in = httpEntity.getContent();
                        result = getBytes(in);
                        in.close();
                        Utils.printlnMessage("通信层返回路径：" + ActionName);
                        Utils.printlnMessage("通讯层返回时间：" + System.currentTimeMillis() / 1000);
                        Utils.printlnMessage("通信层返回值Img：" + in);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Component.alertDialog(context, "获取验证码失败!");
                    }
                } else {
                    Component.alertDialog(context, "获取验证码失败!");
                }
            } else if (res == 404) {
                Component.alertDialog(context, "通讯异常,请稍后再试!");
            } else if (res == 500) {
                Component.alertDialog(context, "通讯异常,请稍后再试!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Component.alertDialog(context, "通讯异常,请稍后再试!");
            } catch (Exception e1) {
                e.printStackTrace();
            }
        } finally {
            cm.shutdown();
        }
        return result;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1: a 2500-byte body takes at least
     * three reads (1024, 1024, 452), and an empty stream yields a zero-length array. The stream is
     * left open for the caller to close.
     */
    private static byte[] getBytes(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len;
        byte[] buf = new byte[1024];
        while ((len = is.read(buf, 0, buf.length)) != -1) {
            baos.write(buf, 0, len);
            baos.flush();
        }
        return baos.toByteArray();
    }

}
