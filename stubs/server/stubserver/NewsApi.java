// Stand-in for the backend's news and Shanghai-express parts: the subscribed (财税) news list and its
// pages, news by category with their pages and files, and the express sign-on signature.
package stubserver;

/*
 * ftNewslist  GET userId, pageNum, pageSize, searchKey: the news whose title holds searchKey, newest
 *             first, one page of them; the body is a JSON string literal holding {PagerInfo, Data}.
 * ftNewsPage/{id}                 the page of one subscribed news item (its detailUrl).
 * newsInfo    GET user_id, category_id (2 大事通告, 3 重点项目, 4 行业动态, 5 论坛热点; none: all),
 *             page_index, page_size: {data:{dataList:[{id,title,content_url,publish_time}]}}.
 * newsDetail/{infoId}             the page of a news item that has no file.
 * newsDown/{infoId}/{file}        the file of a news item whose content_url is /upload/{infoId}/{file}.
 * shExpressSign POST {data:"userId|mobile|02|idNo|millis"} (signed-in): {sign, cert}, an RSA (SHA1)
 *             signature of data in Base64 and the public key that checks it.
 * Apps added to the app list: 订阅, 上行快线 (grid), H5调试 (grid, lower part), 财税资讯 and 综合资讯
 * (我的资讯), 经营报表 (WEB) and 报表助手 (PLUGIN) (我的报表, CH_SSO).
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class NewsApi implements BackendServer.Area {
    static final String PKG = BackendServer.PKG;
    static final String[] CATEGORIES = {"大事通告", "重点项目", "行业动态", "论坛热点"};

    /** Subscribed news, newest first: id, title, time, body. */
    static final List<JSONObject> ftNews = new ArrayList<>();
    /** News by category, newest first: id, category, title, content_url, publish_time, body; file bytes by id. */
    static final List<JSONObject> news = new ArrayList<>();
    static final Map<String, byte[]> newsFiles = new java.util.HashMap<>();
    static KeyPair signKey;

    @Override
    public void seed() {
        ftNews.clear();
        news.clear();
        newsFiles.clear();
        String[] topics = {"增值税申报指引", "个人所得税专项附加扣除", "电子发票使用说明", "企业所得税汇算清缴", "财务共享中心通知"};
        for (int i = 23; i >= 1; i--) {
            String title = "【财税】" + topics[i % topics.length] + "（第" + i + "期）";
            ftNews.add(new JSONObject(true).fluentPut("id", "ft" + i).fluentPut("title", title)
                    .fluentPut("time", String.format("2024-01-%02d", i)).fluentPut("body", title + "：正文内容。"));
        }
        int id = 100;
        for (int c = 0; c < CATEGORIES.length; c++) {
            for (int i = 7; i >= 1; i--) {
                id++;
                String title = CATEGORIES[c] + "：第" + i + "则";
                JSONObject n = new JSONObject(true).fluentPut("id", String.valueOf(id)).fluentPut("category", String.valueOf(c + 2))
                        .fluentPut("title", title).fluentPut("content_url", "")
                        .fluentPut("publish_time", String.format("2024-02-%02d", i + c)).fluentPut("body", title + "：正文内容。");
                if (i == 7) { // the newest of each category is a file
                    String file = "notice" + id + ".pdf";
                    n.put("content_url", "/upload/" + id + "/" + file);
                    newsFiles.put(id + "/" + file, ("%PDF-1.4\n% " + title + "\n").getBytes(StandardCharsets.UTF_8));
                }
                news.add(n);
            }
        }
        String base = PKG + ".product.";
        BackendServer.app("31", "订阅", "native_subscription", "NATIVE", base + "subscription.SubscriptionActivity", "upclassifiedsection");
        BackendServer.app("32", "上行快线", "native_shexpress", "NATIVE", base + "shexpress.StartActivity", "upclassifiedsection");
        BackendServer.app("33", "H5调试", "native_h5debug", "NATIVE", base + "debug.H5Debug", "downclassifiedsection");
        BackendServer.app("34", "财税资讯", "native_ftnews", "NATIVE", base + "subscription.FTNewsListActivity", "information");
        BackendServer.app("35", "综合资讯", "native_connectnews", "NATIVE", base + "subscription.connectnews.NewsActivity", "information");
        BackendServer.app("36", "经营报表", "web_report", "WEB", BackendServer.BASE + "/web/web_report", "reportform", "CH_SSO");
        BackendServer.app("37", "报表助手", "plugin_report", "PLUGIN", "com.syvovio.plugin.report.START", "reportform", "CH_SSO");
    }

    @Override
    public Object route(String head, String[] seg, HttpExchange ex) {
        switch (head) {
            case "ftNewslist":
                BackendServer.want(ex.getRequestMethod(), "GET");
                return ftNewsList(BackendServer.query(ex));
            case "ftNewsPage":
                return page(ftNews, BackendServer.arg(seg, 1));
            case "newsInfo":
                BackendServer.want(ex.getRequestMethod(), "GET");
                return newsInfo(BackendServer.query(ex));
            case "newsDetail":
                return page(news, BackendServer.arg(seg, 1));
            case "newsDown": {
                byte[] file = newsFiles.get(BackendServer.arg(seg, 1) + "/" + BackendServer.arg(seg, 2));
                if (file == null) {
                    throw new BackendServer.Fail(404, BackendServer.err("4040006", "文件不存在"));
                }
                return BackendServer.attachment("application/pdf", seg[2], file);
            }
            case "shExpressSign":
                BackendServer.want(ex.getRequestMethod(), "POST");
                BackendServer.session(ex);
                return sign(BackendServer.body(ex).getString("data"));
            default:
                return null;
        }
    }

    static Object ftNewsList(Map<String, String> q) {
        if (BackendServer.isEmpty(q.get("userId"))) {
            throw new BackendServer.Fail(400, BackendServer.err("4000010", "缺少用户"));
        }
        int pageNum = number(q.get("pageNum"), 1);
        int pageSize = number(q.get("pageSize"), 10);
        String key = q.getOrDefault("searchKey", "");
        JSONArray data = new JSONArray();
        int total = 0;
        for (JSONObject n : ftNews) {
            if (n.getString("title").contains(key)) {
                if (total >= (pageNum - 1) * pageSize && total < pageNum * pageSize) {
                    data.add(new JSONObject(true).fluentPut("id", n.get("id")).fluentPut("title", n.get("title"))
                            .fluentPut("time", n.get("time")).fluentPut("detailUrl", BackendServer.BASE + "/ftNewsPage/" + n.get("id")));
                }
                total++;
            }
        }
        JSONObject pager = new JSONObject(true).fluentPut("TotalRowCount", total).fluentPut("PageSize", pageSize)
                .fluentPut("StartIndex", (pageNum - 1) * pageSize).fluentPut("PageIndex", pageNum)
                .fluentPut("TotalPageCount", (total + pageSize - 1) / pageSize);
        // the service answers its JSON once more encoded as a string
        return JSON.toJSONString(new JSONObject(true).fluentPut("PagerInfo", pager).fluentPut("Data", data));
    }

    static Object newsInfo(Map<String, String> q) {
        if (BackendServer.isEmpty(q.get("user_id"))) {
            throw new BackendServer.Fail(400, BackendServer.err("4000010", "缺少用户"));
        }
        String category = q.getOrDefault("category_id", "");
        int index = number(q.get("page_index"), 1);
        int size = number(q.get("page_size"), 5);
        JSONArray list = new JSONArray();
        int n = 0;
        for (JSONObject item : news) {
            if (category.isEmpty() || category.equals(item.getString("category"))) {
                if (n >= (index - 1) * size && n < index * size) {
                    list.add(new JSONObject(true).fluentPut("id", item.get("id")).fluentPut("title", item.get("title"))
                            .fluentPut("content_url", item.get("content_url")).fluentPut("publish_time", item.get("publish_time")));
                }
                n++;
            }
        }
        return new JSONObject().fluentPut("data", new JSONObject().fluentPut("dataList", list));
    }

    static Object page(List<JSONObject> items, String id) {
        for (JSONObject n : items) {
            if (n.getString("id").equals(id)) {
                return new BackendServer.Reply(200, "text/html;charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                        + n.getString("title") + "</title></head><body><h1>" + n.getString("title") + "</h1><p>"
                        + n.getString("body") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            }
        }
        throw new BackendServer.Fail(404, BackendServer.err("4040010", "资讯不存在"));
    }

    static Object sign(String data) {
        String[] f = data == null ? new String[0] : data.split("\\|", -1);
        if (f.length != 5 || f[0].isEmpty() || !f[2].equals("02") || !f[4].matches("\\d+")) {
            throw new BackendServer.Fail(400, BackendServer.err("4000011", "签名数据格式错误"));
        }
        try {
            if (signKey == null) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(1024);
                signKey = g.generateKeyPair();
            }
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(signKey.getPrivate());
            s.update(data.getBytes(StandardCharsets.UTF_8));
            return new JSONObject(true).fluentPut("sign", Base64.getEncoder().encodeToString(s.sign()))
                    .fluentPut("cert", Base64.getEncoder().encodeToString(signKey.getPublic().getEncoded()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
