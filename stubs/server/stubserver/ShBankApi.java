// Stand-in for the bank backend of the sh web container (Constant.Http_Url, a server that can't be had): the web
// bundle's version check and download, the bundle's files, and the data requests of the shipped pages, served over
// HTTPS on 127.0.0.1:18443 with the key made at build time (build/sh-bank-cert.sh; the test run trusts it); and the
// product features server of NativeCall_ShowProdtrait, under /prodtrait/ of the plain backend.
package stubserver;

/*
 * Answers are in the bank's shape: {"_RejCode":"000000", ...}, errors {"_RejCode":code,"jsonError":message}, a lost
 * session {"_exceptionMessageCode":"role.invalid_user","_exceptionMessage":...}. Every POST carries the app's channel
 * (_ChannelId). A session is the sessionId of login.do together with its JSESSIONID cookie.
 * Seed: bundle 1.0 (the shipped one, zipped from src/main/bweb), merchant SYVOVIO, products P001/P002, an e-account
 * for each user of the core seed with a card (trade password 135790, balance 50000).
 * The HTTPS listener opens with the first seed (BackendServer.start), with the key store javax.net.ssl.keyStore names.
 */

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubserver.BackendServer.Fail;
import stubserver.BackendServer.Reply;

public final class ShBankApi implements BackendServer.Area {
    static final int HTTPS_PORT = 18443;
    static final String CHANNEL = "MBL.ANDROID";
    static final String TRADE_PASSWORD = "135790";

    static final class Bundle {
        String version, force, description, md5;
        Map<String, byte[]> files;
        byte[] zip;
    }

    static final class Product {
        String id, name, rate, features;
        int term;
        long min, quota;
    }

    static final class Account {
        String acNo, name, mobile, password;
        long balance;
        Map<String, Long> holdings = new HashMap<>();
    }

    static final List<Bundle> bundles = new ArrayList<>();
    static final Map<String, Product> products = new LinkedHashMap<>();
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Account> bankSessions = new HashMap<>();
    static final Map<String, JSONArray> menus = new HashMap<>();
    static final List<String> notices = new ArrayList<>();
    static int orders;
    static Map<String, byte[]> sourceFiles;
    static HttpsServer https;

    @Override
    public void seed() {
        listen();
        bundles.clear();
        products.clear();
        accounts.clear();
        bankSessions.clear();
        menus.clear();
        notices.clear();
        orders = 0;
        publish("1.0", "N", "上行快线", Map.of());
        product("P001", "上行快线1号", "3.50", 90, 1000, 1000000, "保本浮动收益，到期本息自动返还电子账户");
        product("P002", "上行快线2号", "4.10", 180, 10000, 500000, "稳健收益，可提前赎回");
        menus.put("SYVOVIO", JSONArray.parseArray("[{\"MenuName\":\"理财产品\"},{\"MenuName\":\"我的持有\"}]"));
        notices.add("上行快线2号今日开售");
        for (BackendServer.User u : BackendServer.users) {
            String card = u.extra.getString("CARD");
            if (card != null) {
                Account a = new Account();
                a.acNo = card;
                a.name = u.name;
                a.mobile = u.phone;
                a.password = TRADE_PASSWORD;
                a.balance = 50000;
                accounts.put(card, a);
            }
        }
    }

    /** Publishes a new bundle version: the shipped files with these files changed or added. */
    public static void publishBundle(String version, String force, String description, Map<String, String> changed) {
        synchronized (BackendServer.LOCK) {
            publish(version, force, description, changed);
        }
    }

    @Override
    public Object route(String head, String[] seg, HttpExchange ex) {
        if (head.equals("prodtrait")) {
            BackendServer.want(ex.getRequestMethod(), "POST");
            return prodTrait(form(ex));
        }
        if (!head.equals("bweb")) {
            return null;
        }
        String path = String.join("/", List.of(seg).subList(1, seg.length));
        String base = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host") + "/bweb/";
        if (ex.getRequestMethod().equals("GET")) {
            if (path.equals("download.do")) {
                Bundle b = bundle(BackendServer.query(ex).get("Version"));
                if (b == null) {
                    throw new Fail(404, rej("EBVS0002", "版本不存在"));
                }
                return BackendServer.attachment("application/zip", "bweb.zip", b.zip);
            }
            if (path.equals("queryNotice.do")) {
                JSONArray list = new JSONArray();
                notices.forEach(n -> list.add(new JSONObject().fluentPut("Title", n)));
                return ok().fluentPut("List", list);
            }
            if (path.startsWith("treaty/") && path.endsWith(".pdf")) {
                Product p = products.get(path.substring(7, path.length() - 4));
                if (p != null) {
                    return new Reply(200, "application/pdf", pdf(p.id + " " + p.rate + "% " + p.term + " days"));
                }
            }
            byte[] file = bundles.get(bundles.size() - 1).files.get(path);
            if (file == null) {
                throw new Fail(404, rej("EBFL0001", "文件不存在"));
            }
            return new Reply(200, path.endsWith(".html") ? "text/html;charset=UTF-8" : "text/plain;charset=UTF-8", file);
        }
        BackendServer.want(ex.getRequestMethod(), "POST");
        Map<String, String> f = form(ex);
        if (!CHANNEL.equals(f.get("_ChannelId"))) {
            return rej("999990", "非法渠道");
        }
        switch (path) {
            case "checkVersion.do":
                return checkVersion(f, base);
            case "login.do":
                return login(f);
            case "queryMerchantMenuRule.do": {
                JSONArray m = menus.get(f.get("Merchant"));
                return m == null ? rej("EBMC0001", "商户不存在") : ok().fluentPut("Menus", m);
            }
            case "queryProductList.do": {
                JSONArray list = new JSONArray();
                for (Product p : products.values()) {
                    list.add(new JSONObject(true).fluentPut("PrdId", p.id).fluentPut("PrdName", p.name)
                            .fluentPut("Rate", p.rate).fluentPut("Term", p.term).fluentPut("Quota", p.quota));
                }
                return ok().fluentPut("List", list);
            }
            case "queryProductDetail.do":
                return productDetail(f, ex, base);
            case "buyProduct.do":
                return buy(f, ex);
            default:
                throw new Fail(404, rej("EBTR0001", "交易不存在: " + path));
        }
    }

    static Object checkVersion(Map<String, String> f, String base) {
        if (!menus.containsKey(f.get("Merchant"))) {
            return rej("EBMC0001", "商户不存在");
        }
        Bundle latest = bundles.get(bundles.size() - 1);
        String version = f.get("Version");
        if ("0.0".equals(version)) {
            // first run: the app unpacks the bundle it ships, the first one
            Bundle shipped = bundles.get(0);
            return ok().fluentPut("Version", shipped.version).fluentPut("IsUpdate", "N")
                    .fluentPut("FileSize", String.valueOf(shipped.zip.length)).fluentPut("VersionError", "N")
                    .fluentPut("MD5", shipped.md5);
        }
        Bundle have = bundle(version);
        return ok().fluentPut("Version", latest.version)
                .fluentPut("VersionError", have == null ? "Y" : "N")
                .fluentPut("SignError", have != null && !have.md5.equals(f.get("Signature")) ? "Y" : "N")
                .fluentPut("IsUpdate", have == latest ? "N" : "Y")
                .fluentPut("ForceUpdate", latest.force)
                .fluentPut("Description", latest.description)
                .fluentPut("Url", base + "download.do?Version=" + latest.version)
                .fluentPut("FileName", "bweb.zip")
                .fluentPut("FileSize", String.valueOf(latest.zip.length));
    }

    static Object login(Map<String, String> f) {
        Account a = accounts.get(f.get("chAcNo"));
        if (a == null || !a.mobile.equals(f.get("chMobile"))) {
            return rej("EBLN0001", "电子账户信息不符");
        }
        String sessionId = BackendServer.random(16);
        bankSessions.put(sessionId, a);
        return BackendServer.json(200, ok().fluentPut("sessionId", sessionId).fluentPut("AcNo", a.acNo)
                .fluentPut("CifName", a.name).fluentPut("NfbStatus", "1"))
                .header("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/bweb");
    }

    static Object productDetail(Map<String, String> f, HttpExchange ex, String base) {
        Product p = products.get(f.get("PrdId"));
        if (p == null) {
            return rej("EBPR0001", "产品不存在");
        }
        Account a = session(f, ex);
        return ok().fluentPut("PrdId", p.id).fluentPut("PrdName", p.name).fluentPut("Rate", p.rate)
                .fluentPut("Term", p.term).fluentPut("MinAmount", p.min).fluentPut("Quota", p.quota)
                .fluentPut("Holding", a == null ? 0 : a.holdings.getOrDefault(p.id, 0L))
                .fluentPut("TreatyUrl", base + "treaty/" + p.id + ".pdf")
                .fluentPut("TraitUrl", base + "prod/trait.do?PrdId=" + p.id)
                .fluentPut("ShareUrl", base + "samples/index.html?Page=ProductDetail&PrdId=" + p.id)
                .fluentPut("Hotline", "95599");
    }

    static Object buy(Map<String, String> f, HttpExchange ex) {
        Account a = session(f, ex);
        if (a == null) {
            return new JSONObject().fluentPut("_exceptionMessageCode", "role.invalid_user")
                    .fluentPut("_exceptionMessage", "会话已失效，请重新进入");
        }
        Product p = products.get(f.get("PrdId"));
        if (p == null) {
            return rej("EBPR0001", "产品不存在");
        }
        String[] sent = new String(Base64.getDecoder().decode(f.getOrDefault("Password", "")), StandardCharsets.UTF_8)
                .split(":", 2);
        if (sent.length < 2 || !sent[1].equals(a.password)) {
            return rej("320053", "交易密码错误");
        }
        long amount = Long.parseLong(f.get("Amount"));
        if (amount < p.min) {
            return rej("EBPR0002", "购买金额低于起购金额" + p.min + "元");
        }
        if (amount > p.quota) {
            return rej("EBPR0003", "产品剩余额度不足");
        }
        if (amount > a.balance) {
            return rej("EBPR0004", "电子账户余额不足");
        }
        p.quota -= amount;
        a.balance -= amount;
        a.holdings.merge(p.id, amount, Long::sum);
        return ok().fluentPut("OrderNo", String.format("SH%06d", ++orders)).fluentPut("Amount", amount)
                .fluentPut("Balance", a.balance);
    }

    static Object prodTrait(Map<String, String> f) {
        Product p = products.get(f.get("PrdId"));
        if (p == null) {
            throw new Fail(404, rej("EBPR0001", "产品不存在"));
        }
        return new Reply(200, "text/html;charset=UTF-8", ("<html><body><h3>" + p.name + "</h3><p>" + p.features
                + "</p><p>年化" + p.rate + "%，期限" + p.term + "天</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The e-account of the request's session: its sessionId together with the same JSESSIONID cookie. */
    static Account session(Map<String, String> f, HttpExchange ex) {
        String id = f.get("sessionId");
        Account a = id == null ? null : bankSessions.get(id);
        return a != null && ("JSESSIONID=" + id).equals(ex.getRequestHeaders().getFirst("Cookie")) ? a : null;
    }

    static JSONObject ok() {
        return new JSONObject(true).fluentPut("_RejCode", "000000");
    }

    static JSONObject rej(String code, String message) {
        return new JSONObject(true).fluentPut("_RejCode", code).fluentPut("jsonError", message);
    }

    static Bundle bundle(String version) {
        for (Bundle b : bundles) {
            if (b.version.equals(version)) {
                return b;
            }
        }
        return null;
    }

    static void product(String id, String name, String rate, int term, long min, long quota, String features) {
        Product p = new Product();
        p.id = id;
        p.name = name;
        p.rate = rate;
        p.term = term;
        p.min = min;
        p.quota = quota;
        p.features = features;
        products.put(id, p);
    }

    static void publish(String version, String force, String description, Map<String, String> changed) {
        Bundle b = new Bundle();
        b.version = version;
        b.force = force;
        b.description = description;
        b.files = new TreeMap<>(sourceFiles());
        changed.forEach((name, text) -> b.files.put(name, text.getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : b.files.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        b.zip = out.toByteArray();
        try {
            StringBuilder md5 = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b.zip)) {
                md5.append(String.format("%02x", x));
            }
            b.md5 = md5.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        bundles.add(b);
    }

    /** The bundle's source files (src/main/bweb under the working dir or one of its parents), by zip entry name. */
    static Map<String, byte[]> sourceFiles() {
        if (sourceFiles == null) {
            for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
                Path root = d.resolve(Paths.get("src", "main", "bweb"));
                if (Files.isDirectory(root)) {
                    Map<String, byte[]> files = new TreeMap<>();
                    try (Stream<Path> walk = Files.walk(root)) {
                        for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                            files.put(root.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    sourceFiles = files;
                    return files;
                }
            }
            throw new IllegalStateException("src/main/bweb not found under the working dir");
        }
        return sourceFiles;
    }

    static Map<String, String> form(HttpExchange ex) {
        return BackendServer.form(new String(BackendServer.readBody(ex), StandardCharsets.UTF_8));
    }

    /** A one-page PDF showing the text (ASCII). */
    static byte[] pdf(String text) {
        String content = "BT /F1 14 Tf 20 60 Td (" + text + ") Tj ET";
        return ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 320 120]/Contents 4 0 R"
                + "/Resources<</Font<</F1 5 0 R>>>>>>endobj\n4 0 obj<</Length " + content.length() + ">>stream\n" + content
                + "\nendstream endobj\n5 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);
    }

    /** Opens the HTTPS listener (once), with the key store of javax.net.ssl.keyStore, on the backend's handler. */
    static void listen() {
        if (https != null) {
            return;
        }
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", BackendServer::handle);
            https.start();
        } catch (Exception e) {
            throw new IllegalStateException("the sh bank's HTTPS stand-in cannot start", e);
        }
    }
}
