// Stand-in for the servers a light app's page reaches through the "Crypt" bridge (SmmpJsInterface): a form
// upload (json and file parts) and the park card service's SOAP call TPE_GetAccount.
package stubserver;

/*
 * POST /smmpUploads       multipart/form-data, parts "json" (text) and "file" (optional), headers userId and
 *                         token (the signed-in user's): {userId, json, fileName, size, count}; without a
 *                         known token 401 {code, info}. GET /smmpUploads: {"uploads":[...]}.
 * POST /IParkService.asmx SOAP 1.2 TPE_GetAccount {NodeNo, Name, CertCode, MAC "MAC_KEY$name$cert$YEK_CAM"}:
 *                         TPE_GetAccountResult, the number of park cards held under that name and
 *                         certificate; a wrong MAC or node a SOAP fault (HTTP 500).
 * Cards: 张三 110101199001011234 two, 李四 IC20150002 one.
 */

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

final class SmmpApi implements BackendServer.Area {
    static final List<JSONObject> uploads = new ArrayList<>();
    static final Map<String, Integer> cards = new HashMap<>();

    @Override
    public void seed() {
        uploads.clear();
        cards.clear();
        cards.put("张三|110101199001011234", 2);
        cards.put("李四|IC20150002", 1);
    }

    @Override
    public Object route(String head, String[] seg, HttpExchange ex) {
        switch (head) {
            case "smmpUploads":
                return ex.getRequestMethod().equals("GET") ? new JSONObject().fluentPut("uploads", uploads) : upload(ex);
            case "IParkService.asmx":
                BackendServer.want(ex.getRequestMethod(), "POST");
                return account(BackendServer.readBody(ex));
            default:
                return null;
        }
    }

    static Object upload(HttpExchange ex) {
        BackendServer.Session s = BackendServer.sessions.get(ex.getRequestHeaders().getFirst("token"));
        if (s == null || !s.user.account.equals(ex.getRequestHeaders().getFirst("userId"))) {
            throw new BackendServer.Fail(401, BackendServer.err("6000103", "登录已失效，请重新登录"));
        }
        Map<String, String> parts = BackendServer.parts(ex);
        JSONObject u = new JSONObject(true).fluentPut("userId", s.user.account);
        if (parts.containsKey("json")) {
            u.put("json", new String(parts.get("json").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        if (parts.containsKey("file")) {
            u.put("fileName", new String(parts.get("file#filename").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            u.put("size", parts.get("file").length());
        }
        if (u.getString("json") == null) {
            throw new BackendServer.Fail(400, BackendServer.err("4000202", "缺少表单数据"));
        }
        uploads.add(u);
        return new JSONObject(true).fluentPut("code", 200).fluentPut("upload", u).fluentPut("count", uploads.size());
    }

    static Object account(byte[] soap) {
        String name, cert, node, mac;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(soap));
            name = text(d, "Name");
            cert = text(d, "CertCode");
            node = text(d, "NodeNo");
            mac = text(d, "MAC");
        } catch (Exception e) {
            return fault("请求无法解析");
        }
        if (!"25".equals(node) || !("MAC_KEY$" + name + "$" + cert + "$YEK_CAM").equals(mac)) {
            return fault("校验码错误");
        }
        return soap(200, "<TPE_GetAccountResponse xmlns=\"http://tempuri.org/\"><TPE_GetAccountResult>"
                + cards.getOrDefault(name + "|" + cert, 0) + "</TPE_GetAccountResult></TPE_GetAccountResponse>");
    }

    static String text(Document d, String name) {
        return d.getElementsByTagNameNS("http://tempuri.org/", name).item(0).getTextContent();
    }

    static BackendServer.Reply fault(String reason) {
        return soap(500, "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason>"
                + "<soap:Text xml:lang=\"zh\">" + reason + "</soap:Text></soap:Reason></soap:Fault>");
    }

    static BackendServer.Reply soap(int status, String body) {
        return new BackendServer.Reply(status, "application/soap+xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
    }
}
