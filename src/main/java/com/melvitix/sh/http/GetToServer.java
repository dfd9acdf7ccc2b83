/*
 * Sends GET requests built from a URL and a string map, and keeps the server's session cookies in
 * Constant between calls. doGetByMap encodes the map into the query and sends the cookie string
 * from parseMap. It passes the reply to response2String, which runs saveSessionID on every
 * Set-Cookie header before reading the body as UTF-8. SessionMap is the state shared across
 * requests: saveSessionID fills it and parseMap reads it.
 */
package com.melvitix.sh.http;

import android.content.Context;

import com.melvitix.sh.util.Constant;
import com.melvitix.sh.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GetToServer {

    public GetToServer() {
    }

    /**
     * Cookies are recorded before the body is read, so they are stored even if decoding then
     * fails. A response with no entity yields an empty string rather than null.
     */
    public static String response2String(HttpResponse response) throws Exception {
        HttpEntity httpEntity;
        saveSessionID(response);
        httpEntity = response.getEntity();
        String returnmsg = "";
        if (httpEntity != null) {
            httpEntity = new BufferedHttpEntity(httpEntity);
            returnmsg = EntityUtils.toString(httpEntity, "UTF-8");
        }
        Utils.printlnMessage("==结果===" + returnmsg);
        return returnmsg;
    }

    /**
     * 将response中的Cookie信息保存成静态字符串
     *
     * @param response
     */
    public static String saveSessionID(HttpResponse response) {
        for (Header header : response.getAllHeaders()) {
            if (header.getName().equals("Set-Cookie")) {
                String cookie = header.getValue();
                if (!cookie.equals("")) {
                    // Constant.strCookie takes the raw header value with its attributes, and the
                    // last Set-Cookie header seen overwrites it; SessionMap keeps one trimmed
                    // entry per cookie name.
                    Constant.strCookie = header.getValue();
                    // Keeps only the name=value pair before the first ';', so "JSESSIONID=ab12;
                    // Path=/" is stored as "JSESSIONID=ab12" under the key "JSESSIONID". A value
                    // with no '=' makes substring throw.
                    int semi = cookie.indexOf(";");
                    if (semi >= 0) {
                        cookie = cookie.substring(0, semi);
                    }
                    String key = cookie.substring(0, cookie.indexOf("="));
                    Constant.SessionMap.put(key, cookie);
                }
            }
        }
        return parseMap();
    }


    public static String doGetByMap(Context context, String url,
                                    Map<String, ? extends Object> sendMap) throws Exception {
        HttpGet httpGet = null;
        // The query is appended to url with no separator, so url must already end in '?'.
        httpGet = new HttpGet(urlWithQueryString(url, map2ValueList(sendMap)));
        String sss = null;
        try {
            String cookieStr = parseMap();
            // parseMap returns "" only when SessionMap has no entries; then the single value last
            // stored in Constant.strCookie is sent instead.
            httpGet.setHeader("Cookie", cookieStr.length() > 0 ? cookieStr : Constant.strCookie);
            httpGet.setHeader("Accept", "application/json, text/plain, */*");
            httpGet.setHeader("Accept-Language", "zh_CN");
            HttpResponse httpResponse = HttpManager.execute(context, httpGet);

            sss = response2String(httpResponse);
            return sss;
        } catch (Exception e) {
            httpGet.abort();
            throw e;
        } finally {
            // Abort also runs after success, but by then response2String has buffered the whole
            // body into a String, so the returned text is complete.
            if (httpGet != null) {
                httpGet.abort();
            }
        }
    }

    /**
     * 将sesssionMap解析成cookie字符串
     */
    public static String parseMap() {
        // Joins each stored pair with a trailing ';': entries "JSESSIONID=ab12" and "lang=zh" give
        // "JSESSIONID=ab12;lang=zh;", in the map's key order.
        Set set = Constant.SessionMap.keySet();
        Iterator it = set.iterator();
        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            String sessionID = (String) it.next();
            sessionID = Constant.SessionMap.get(sessionID);
            sb.append(sessionID).append(";");
        }
        return sb.toString();
    }

    /**
     * 将url和参数拼接成完整的url
     *
     * @param url
     * @param params
     */
    public static String urlWithQueryString(String url, List<BasicNameValuePair> params) {
        if (params != null && params != null) {
            // format joins the pairs as k1=v1&k2=v2 in UTF-8 form encoding, so "/q?" with {a:"1
            // 2"} becomes "/q?a=1+2".
            String paramString = URLEncodedUtils.format(params, "UTF-8");

            url += paramString;
        }
        return url;
    }

    public static ArrayList<BasicNameValuePair> map2ValueList(Map<String, ? extends Object> sendMap) {
        // Each value must be a String or null; any other type makes the cast throw
        // ClassCastException. A null map gives an empty list.
        ArrayList<BasicNameValuePair> al = new ArrayList<BasicNameValuePair>();
        if (sendMap != null) {
            for (Map.Entry<String, ? extends Object> me : sendMap
                    .entrySet()) {
                al.add(new BasicNameValuePair(me.getKey(), (String) me
                        .getValue()));
            }
        }

        return al;
    }


}
