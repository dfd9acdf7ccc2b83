// Stand-in for the app's backend server (the real one can't be had): an in-memory HTTP server on 127.0.0.1:18080 answering the app's calls.
package stubserver;

/*
 * Start: `java -cp <classes>:fastjson.jar stubserver.BackendServer` (runs until killed), or in-process
 * BackendServer.start() / BackendServer.stop(). URLs are those of TouchC.properties (http://127.0.0.1:18080/<key>).
 * All state is in memory; reset() restores the seed below.
 *
 * Seed users (login account / password, identity, sync, phone, cid):
 *   20150001    / sso123   CH_SSO      sync=true   13800000001  c0001  (PERNR 20150001, dept D100 信息技术部)
 *   lisi        / fca123   DCHF_CLOUD  sync=true   13800000002  c0002  (also the fca_AccountLogon account)
 *   wangwu      / spm123   SPM         sync=false  13800000003  c0003  (login leads to SMS phone verification)
 *   13800000004 / user123  USER        sync=true   13800000004  c0004  (cloudUserApi password unset: setCloudPassword)
 * Ads: mainTopAds type "small": ad1 INNER_WEB, ad2 OUT_WEB, ad3 FullScreen; msgAd: one ad of type "msg".
 * Apps (id name appKey type section): 1 新闻 web_news WEB up; 2 审批中心 native_approval NATIVE up (CH_SSO, DCHF_CLOUD);
 *   3 日程 native_calendar NATIVE up; 4 便签 light_notes LIGHT up; 5 快递助手 plugin_express PLUGIN down;
 *   6 帮助 web_help WEB down; 7 资讯 native_news NATIVE up; 8 报表 native_report NATIVE up (CH_SSO);
 *   9 公告 light_notice LIGHT information; 10 会议插件 plugin_meeting PLUGIN down (CH_SSO); 12 任务 native_task NATIVE up;
 *   152 会议 native_meeting NATIVE up; 21 公文 native_document NATIVE up (CH_SSO); 22 FCA native_fca NATIVE up (DCHF_CLOUD);
 *   23 通讯录 native_phonebook NATIVE down (CH_SSO, the legacy phonebook entrance); 24 快线入口 native_shentry NATIVE down
 *   (CH_SSO, the sh container's own entry com.melvitix.sh.ui.MainActivity).
 *   31-37 in NewsApi.
 * Message modules 20001 系统通知 BUSINESS, 20002 新闻速递 SPECIAL, 20003 待办提醒 BUSINESS, with a few messages per seed user.
 * Version of appId "camp-android": name 1.1.0, number 1, NORMAL. Splash: /files/welcome.png.
 * Tokens are random; X-CH-TouchC-Token is checked when sent (unknown → 401 code 6000103); with no or an empty
 * header the latest session is used.
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import javaTEA.tea;

public final class BackendServer {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    static final String APP_KEY = "camp-android";
    static final String PKG = "com.syvovio.camp";
    static final byte[] TEA_KEY = "YOUR_TEA_KEY".getBytes(StandardCharsets.UTF_8);
    static final int TEA_ROUNDS = 16;
    static final long SMS_TTL_MS = 10 * 60 * 1000L;
    static final int SMS_DAILY_LIMIT = 5;
    static final String PHONE = "^1[3-9]\\d{9}$";

    static final Object LOCK = new Object();
    static final SecureRandom RND = new SecureRandom();
    static BackendServer instance;
    private final HttpServer http;

    static final class User {
        String account, password, identity, name, email, phone, cid, dept, cloudPwd;
        boolean sync;
        JSONObject extra = new JSONObject();
    }

    static final class Session {
        User user;
        String token, verifyCode, deviceId;
    }

    static final class Sms {
        String code;
        long time;
    }

    static final class App {
        String id, name, appKey, type, entrance, section, custom;
        List<String> identities;
    }

    static final class Msg {
        String receiver, apiKey, title, time;
        boolean read;
    }

    // ---- state (guarded by LOCK) ----
    static final List<User> users = new ArrayList<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static Session lastSession;
    static final Map<String, User> deviceOwner = new HashMap<>();
    static final Map<String, String> pushTokens = new HashMap<>();
    static final Map<String, User> cloudTokens = new HashMap<>();
    static final Map<String, String> fcaTokens = new HashMap<>();
    static final Map<String, Sms> smsCodes = new HashMap<>();
    static final Map<String, Integer> smsSent = new HashMap<>();
    static String lastSmsCode;
    static final List<App> apps = new ArrayList<>();
    static final List<JSONObject> ads = new ArrayList<>();
    static final Map<String, JSONObject> modules = new LinkedHashMap<>();
    static final List<Msg> messages = new ArrayList<>();
    static final Map<String, String> departments = new HashMap<>();
    static final Map<String, JSONArray> favourites = new HashMap<>();
    static final Map<String, JSONObject> versions = new HashMap<>();
    static final Map<String, byte[]> files = new HashMap<>();
    static String splashFile;
    static String splashComment;
    static int nextCid;

    /**
     * One part of the backend, in its own file (e.g. one app module's endpoints): listed in AREAS,
     * seeded after the core data on every reset, asked for any endpoint the core does not answer.
     */
    interface Area {
        /** Restores this part's seed data (called under LOCK). */
        void seed();

        /** The answer for this request, or null when the endpoint is not this part's (called under LOCK). */
        Object route(String head, String[] seg, HttpExchange ex);

        /** The answer to a cloudUserApi action the core does not know, or null when it is not this part's. */
        default JSONObject cloudAction(String action, JSONObject b) {
            return null;
        }
    }

    static final List<Area> AREAS = List.of(new TaskApi(), new MeetingApi(), new WebAppApi(), new MessageCentreApi(), new PersonalApi(), new ShBankApi(), new PhonebookApi(), new DocumentApi(), new FcaApi(), new ApprovalApi(), new NewsApi(), new SmmpApi(), new PayApi(), new StorageApi());

    /** Failure answered as JSON with the given status. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final transient Object body;

        Fail(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private BackendServer(HttpServer http) {
        this.http = http;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub backend listening on " + BASE);
        Thread.currentThread().join();
    }

    /** Starts the server in this process (once) with fresh seed data; returns the running instance. */
    public static BackendServer start() {
        synchronized (LOCK) {
            if (instance != null) {
                return instance;
            }
            reset();
            try {
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                http.createContext("/", BackendServer::handle);
                http.start();
                instance = new BackendServer(http);
                return instance;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Stops the in-process server, if running. */
    public static void stop() {
        synchronized (LOCK) {
            if (instance != null) {
                instance.http.stop(0);
                instance = null;
            }
        }
    }

    // ---------------------------------------------------------------- test hooks

    /** Drops all sessions, bindings and codes and restores the seed data. */
    public static void reset() {
        synchronized (LOCK) {
            users.clear();
            sessions.clear();
            lastSession = null;
            deviceOwner.clear();
            pushTokens.clear();
            cloudTokens.clear();
            fcaTokens.clear();
            smsCodes.clear();
            smsSent.clear();
            lastSmsCode = null;
            apps.clear();
            ads.clear();
            modules.clear();
            messages.clear();
            departments.clear();
            favourites.clear();
            versions.clear();
            files.clear();
            seed();
            for (Area a : AREAS) {
                a.seed();
            }
        }
    }

    /** Removes the configured splash image: `animation` then answers 404 {"code":"4040001","info":...}. */
    public static void removeSplash() {
        synchronized (LOCK) {
            splashFile = null;
        }
    }

    /** The last SMS code "sent" (smsSend or cloudUserApi getSms), or null. */
    public static String lastSmsCode() {
        synchronized (LOCK) {
            return lastSmsCode;
        }
    }

    /** The SMS code last "sent" to this phone, or null. */
    public static String lastSmsCode(String phone) {
        synchronized (LOCK) {
            Sms s = smsCodes.get(phone);
            return s == null ? null : s.code;
        }
    }

    /** Sets a cloud user's cloudUserApi password, in the (Blowfish) form the client sends. */
    public static void setCloudPassword(String phone, String sentPassword) {
        synchronized (LOCK) {
            User u = userByPhone(phone);
            if (u == null) {
                throw new IllegalArgumentException("no user with phone " + phone);
            }
            u.cloudPwd = sentPassword;
        }
    }

    /** Publishes a new version of an app (upgradeVersion/downloadPkg); upgradeType NORMAL or FORCE. */
    public static void publishVersion(String appId, String name, String upgradeType, String description) {
        synchronized (LOCK) {
            JSONObject old = versions.get(appId);
            int number = old == null ? 1 : old.getIntValue("number") + 1;
            String now = now();
            JSONObject v = new JSONObject(true);
            v.put("id", String.valueOf(versions.size() + 1));
            v.put("upgradeType", upgradeType);
            v.put("number", String.valueOf(number));
            v.put("entrance", PKG);
            v.put("name", name);
            v.put("createTime", old == null ? now : old.getString("createTime"));
            v.put("updateTime", now);
            v.put("isPublished", "true");
            v.put("isAvailable", "true");
            v.put("description", description);
            versions.put(appId, v);
        }
    }

    /** Publishes one more app (for every identity) in `apps`; type WEB/NATIVE/LIGHT/PLUGIN, section e.g. upclassifiedsection. */
    public static void publishApp(String id, String name, String appKey, String type, String entrance, String section) {
        synchronized (LOCK) {
            app(id, name, appKey, type, entrance, section);
        }
    }

    /** Account bound to a device id, or null. */
    public static String deviceOwner(String deviceId) {
        synchronized (LOCK) {
            User u = deviceOwner.get(deviceId);
            return u == null ? null : u.account;
        }
    }

    // ---------------------------------------------------------------- seed

    static void seed() {
        nextCid = 5;
        user("20150001", "sso123", "CH_SSO", true, "张三", "zhangsan@example.com", "13800000001", "c0001", "D100")
                .extra.fluentPut("Postion", "工程师").fluentPut("ICNUM", "IC20150001")
                .fluentPut("CARD", "6222000000000001").fluentPut("BANK", "工商银行");
        user("lisi", "fca123", "DCHF_CLOUD", true, "李四", "lisi@example.com", "13800000002", "c0002", "D200")
                .extra.fluentPut("EmployeeCode", "E0002");
        user("wangwu", "spm123", "SPM", false, "王五", "wangwu@example.com", "13800000003", "c0003", "D100");
        user("13800000004", "user123", "USER", true, "赵六", "zhaoliu@example.com", "13800000004", "c0004", "");
        departments.put("D100", "信息技术部");
        departments.put("D200", "财务共享中心");
        favourites.put("20150001", JSON.parseArray("[{\"id\":\"1\",\"collectionId\":\"20150002\",\"collectionName\":\"孙七\","
                + "\"collectionDpartment\":\"信息技术部\"},{\"id\":\"2\",\"collectionId\":\"20150003\",\"collectionName\":\"周八\","
                + "\"collectionDpartment\":\"人力资源部\"}]"));

        files.put("welcome.png", welcomePng());
        splashFile = "welcome.png";
        splashComment = "欢迎使用";
        ad("small", "ad1.png", 0xE53935, "INNER_WEB", BASE + "/web/web_news");
        ad("small", "ad2.png", 0x43A047, "OUT_WEB", BASE + "/web/web_help");
        ad("small", "ad3.png", 0xFB8C00, "FullScreen", BASE + "/files/ad3.png");
        ad("msg", "msgad.png", 0x8E24AA, "INNER_WEB", BASE + "/web/web_news").put("durationTime", "5");

        app("1", "新闻", "web_news", "WEB", BASE + "/web/web_news", "upclassifiedsection");
        app("2", "审批中心", "native_approval", "NATIVE", PKG + ".product.approval.connect.StartActivity", "upclassifiedsection",
                "CH_SSO", "DCHF_CLOUD");
        app("3", "日程", "native_calendar", "NATIVE", PKG + ".product.calendar.main.CalendarActivity", "upclassifiedsection");
        app("4", "便签", "light_notes", "LIGHT", "/light_notes/index.html", "upclassifiedsection");
        app("5", "快递助手", "plugin_express", "PLUGIN", "com.syvovio.plugin.express.START", "downclassifiedsection");
        app("6", "帮助", "web_help", "WEB", BASE + "/web/web_help", "downclassifiedsection");
        app("7", "资讯", "native_news", "NATIVE", PKG + ".product.news.NewsActivity", "upclassifiedsection");
        app("8", "报表", "native_report", "NATIVE", PKG + ".product.report.ReportActivity", "upclassifiedsection", "CH_SSO");
        app("9", "公告", "light_notice", "LIGHT", "/light_notice/index.html", "information");
        app("10", "会议插件", "plugin_meeting", "PLUGIN", "com.syvovio.plugin.meeting.START", "downclassifiedsection", "CH_SSO");
        app("12", "任务", "native_task", "NATIVE", PKG + ".product.task.main.TaskHomepageActivity", "upclassifiedsection");
        app("152", "会议", "native_meeting", "NATIVE", PKG + ".product.meeting.main.HomePageActivity", "upclassifiedsection");
        app("21", "公文", "native_document", "NATIVE", PKG + ".product.document.DocumentList", "upclassifiedsection", "CH_SSO");
        app("22", "FCA", "native_fca", "NATIVE", PKG + ".product.fca.connect.StartActivity", "upclassifiedsection", "DCHF_CLOUD");
        app("23", "通讯录", "native_phonebook", "NATIVE", PKG + ".product.phonebook.connect.StartActivity", "downclassifiedsection",
                "CH_SSO");
        app("24", "快线入口", "native_shentry", "NATIVE", "com.melvitix.sh.ui.MainActivity", "downclassifiedsection", "CH_SSO");

        module("20001", "系统通知", "BUSINESS", 0);
        module("20002", "新闻速递", "SPECIAL", 7);
        module("20003", "待办提醒", "BUSINESS", 2);
        for (String r : new String[] {"20150001", "lisi", "wangwu", "13800000004"}) {
            msg(r, "20001", "欢迎使用移动办公", "2024-01-02 09:00:00", true);
            msg(r, "20001", "系统将于周六维护", "2024-01-05 10:30:00", false);
            msg(r, "20002", "公司年度大会召开", "2024-01-04 08:15:00", false);
        }
        msg("20150001", "20003", "您有一条待审批的报销单", "2024-01-06 14:20:00", false);
        msg("lisi", "20003", "您有一条待审批的付款单", "2024-01-06 15:00:00", false);

        publishVersion(APP_KEY, "1.1.0", "NORMAL", "1. 修复已知问题\n2. 优化登录体验");
    }

    static User user(String account, String pwd, String identity, boolean sync, String name, String email,
                             String phone, String cid, String dept) {
        User u = new User();
        u.account = account;
        u.password = pwd;
        u.identity = identity;
        u.sync = sync;
        u.name = name;
        u.email = email;
        u.phone = phone;
        u.cid = cid;
        u.dept = dept;
        users.add(u);
        return u;
    }

    static JSONObject ad(String type, String file, int rgb, String redirectType, String href) {
        files.put(file, png(rgb, 640, 240));
        JSONObject a = new JSONObject(true);
        a.put("type", type);
        a.put("pictureUrl", BASE + "/files/" + file);
        a.put("redirectType", redirectType);
        a.put("hrefUrl", href);
        ads.add(a);
        return a;
    }

    static void app(String id, String name, String appKey, String type, String entrance, String section,
                            String... identities) {
        App a = new App();
        a.id = id;
        a.name = name;
        a.appKey = appKey;
        a.type = type;
        a.entrance = entrance;
        a.section = section;
        // a light app's own settings, handed to its page by the client's JS bridge
        a.custom = type.equals("LIGHT") ? "{\"title\":\"" + name + "\"}" : "";
        a.identities = List.of(identities);
        apps.add(a);
        files.put("icon_" + appKey + ".png", png(0x1E88E5 + Integer.parseInt(id) * 0x101010, 96, 96));
    }

    static void module(String apiKey, String name, String type, int appId) {
        JSONObject m = new JSONObject(true);
        m.put("apiKey", apiKey);
        m.put("name", name);
        m.put("moduleType", type);
        m.put("appId", appId);
        m.put("icon", BASE + "/files/icon_module_" + apiKey + ".png");
        files.put("icon_module_" + apiKey + ".png", png(0x00897B, 96, 96));
        modules.put(apiKey, m);
    }

    static void msg(String receiver, String apiKey, String title, String time, boolean read) {
        Msg m = new Msg();
        m.receiver = receiver;
        m.apiKey = apiKey;
        m.title = title;
        m.time = time;
        m.read = read;
        messages.add(m);
    }

    // ---------------------------------------------------------------- dispatch

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Object body;
            synchronized (LOCK) {
                body = route(ex);
            }
            r = body instanceof Reply ? (Reply) body : json(200, body);
        } catch (Fail f) {
            r = json(f.status, f.body);
        } catch (JSONException | ClassCastException e) {
            r = json(400, err("4000001", "请求格式错误"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = json(500, err("5000001", "服务器内部错误"));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.getResponseHeaders().putAll(r.headers);
            ex.sendResponseHeaders(r.status, r.bytes.length == 0 ? -1 : r.bytes.length);
            ex.getResponseBody().write(r.bytes);
        } finally {
            ex.close();
        }
    }

    /** An answer: status, content type, extra headers, body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;
        final Map<String, List<String>> headers = new HashMap<>();

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        Reply header(String name, String value) {
            headers.put(name, List.of(value));
            return this;
        }
    }

    static Reply json(int status, Object body) {
        return new Reply(status, "application/json;charset=UTF-8", JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
    }

    static Reply attachment(String type, String filename, byte[] data) {
        return new Reply(200, type, data).header("Content-Disposition", "attachment; filename=\"" + filename + "\"");
    }

    static Object route(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String[] seg = path.substring(1).split("/");
        String head = seg[0];
        if (head.startsWith("groupName") && path.endsWith("/department")) {
            want(method, "GET");
            return department(path.substring("/groupName".length(), path.length() - "/department".length()));
        }
        if (head.startsWith("commonContact") && path.endsWith("/collections")) {
            want(method, "GET");
            return collections(path.substring("/commonContact".length(), path.length() - "/collections".length()));
        }
        switch (head) {
            case "animation":
                want(method, "GET");
                return animation();
            case "device":
                want(method, "POST");
                return device(arg(seg, 1), body(ex));
            case "ssoLogin":
                want(method, "POST");
                return ssoLogin(body(ex));
            case "bindDevice":
                want(method, "POST");
                return bindDevice(ex, body(ex));
            case "smsSend":
                want(method, "POST");
                return smsSend(body(ex));
            case "cucRegist":
                want(method, "POST");
                return cucRegist(ex, body(ex));
            case "sso_fca_userinfo":
                want(method, "GET");
                return userInfo(session(ex).user);
            case "tokenpostpone":
                want(method, "PUT");
                return tokenPostpone(arg(seg, 1), arg(seg, 2));
            case "cucToken":
                want(method, "POST");
                return cucToken(ex, body(ex));
            case "cloud_userinfo":
                want(method, "GET");
                return cloudUserInfo(session(ex).user);
            case "fca_AccountLogon":
                want(method, "POST");
                return fcaLogon(body(ex));
            case "exchangeToken":
                want(method, "POST");
                return exchangeToken(body(ex));
            case "xingetokenbind":
                want(method, "POST");
                return xgBind(body(ex));
            case "upgradeVersion":
                want(method, "GET");
                return version(arg(seg, 1));
            case "downloadPkg":
                want(method, "GET");
                return downloadPkg(arg(seg, 1), query(ex).get("os"));
            case "appPacket":
                want(method, "GET");
                return appPacket(arg(seg, 1));
            case "mainTopAds":
                want(method, "GET");
                return mainTopAds(query(ex).getOrDefault("type", "small"));
            case "msgAd":
                want(method, "GET");
                return msgAd();
            case "apps":
                want(method, "GET");
                return apps(optionalSession(ex));
            case "msgsModules":
                want(method, "GET");
                return msgsModules(query(ex).get("receiver"));
            case "ssocucavatar":
                want(method, "GET");
                return avatar(arg(seg, 1));
            case "cloudUserApi":
                return cloudUserApi(method, ex);
            case "files":
                want(method, "GET");
                return file(arg(seg, 1));
            case "web":
                want(method, "GET");
                return webPage(arg(seg, 1));
            default:
                for (Area a : AREAS) {
                    Object answer = a.route(head, seg, ex);
                    if (answer != null) {
                        return answer;
                    }
                }
                throw new Fail(404, err("4040000", "接口不存在: " + path));
        }
    }

    // ---------------------------------------------------------------- endpoints

    static Object animation() {
        if (splashFile == null || !files.containsKey(splashFile)) {
            throw new Fail(404, err("4040001", "未配置启动页"));
        }
        return new JSONObject(true).fluentPut("downloadUrl", BASE + "/files/" + splashFile)
                .fluentPut("comment", splashComment);
    }

    static Object device(String deviceId, JSONObject body) {
        Session s = sessions.get(body.getString("token"));
        if (s == null) {
            throw new Fail(401, err("6000103", "登录已失效，请重新登录"));
        }
        User owner = deviceOwner.get(deviceId);
        if (owner == null) {
            throw new Fail(403, err("2000202", "设备未绑定，请重新登录"));
        }
        if (owner != s.user) {
            throw new Fail(403, err("2000203", "设备已绑定其他账号"));
        }
        return new JSONObject(true).fluentPut("code", "200").fluentPut("msg", "设备验证通过");
    }

    static Object ssoLogin(JSONObject b) {
        String account = b.getString("account");
        String pwd = b.getString("passWord");
        if (isEmpty(account) || isEmpty(pwd)) {
            throw new Fail(400, err("1000101", "账号和密码不能为空"));
        }
        User u = null;
        for (User x : users) {
            if (account.equals(x.account)) {
                u = x;
            }
        }
        if (u == null) {
            throw new Fail(400, err("1000102", "账号不存在"));
        }
        if (!pwd.equals(u.password)) {
            throw new Fail(401, err("1000103", "密码错误"));
        }
        Session s = newSession(u, b.getString("deviceId"));
        return new JSONObject(true).fluentPut("identity", u.identity).fluentPut("sync", u.sync)
                .fluentPut("token", s.token).fluentPut("verifyCode", s.verifyCode);
    }

    static Object bindDevice(HttpExchange ex, JSONObject b) {
        Session s = session(ex);
        String deviceId = isEmpty(b.getString("deviceId")) ? s.deviceId : b.getString("deviceId");
        if (isEmpty(deviceId)) {
            throw new Fail(422, err("2000201", "缺少设备号"));
        }
        if (s.deviceId == null) {
            s.deviceId = deviceId;
        }
        if (deviceOwner.get(deviceId) == s.user) {
            throw new Fail(400, err("2000204", "设备已绑定"));
        }
        deviceOwner.put(deviceId, s.user);
        return json(201, new JSONObject(true).fluentPut("code", "201").fluentPut("msg", "设备绑定成功"));
    }

    static Object smsSend(JSONObject b) {
        if (!APP_KEY.equals(b.getString("appid"))) {
            throw new Fail(400, err("3000101", "应用未授权"));
        }
        String phone = b.getString("phoneNum");
        if (phone == null || !phone.matches(PHONE)) {
            throw new Fail(400, err("3000102", "手机号不合法"));
        }
        if (!issueSms(phone)) {
            throw new Fail(400, err("3000103", "短信发送次数已达上限"));
        }
        return new JSONObject().fluentPut("result", true);
    }

    static Object cucRegist(HttpExchange ex, JSONObject b) {
        User u = session(ex).user;
        String phone = b.getString("phoneNum");
        String check = checkSms(phone, b.getString("smsCode"));
        if (!check.equals("0x0000")) {
            throw new Fail(400, err(check, smsError(check)));
        }
        User other = userByPhone(phone);
        if (other != null && other != u) {
            throw new Fail(400, err("3000104", "手机号已被其他账号使用"));
        }
        smsCodes.remove(phone);
        u.phone = phone;
        u.sync = true;
        return new JSONObject(true).fluentPut("uid", u.cid).fluentPut("phoneNum", phone);
    }

    static Object userInfo(User u) {
        JSONObject m = new JSONObject(true);
        String mobile = isEmpty(u.phone) ? "[]" : u.phone;
        if (u.identity.equals("CH_SSO")) {
            m.put("PERNR", u.account);
            m.put("SNAME", u.name);
            m.put("MAIL", u.email);
            m.put("MOBILE", mobile);
            m.put("OU_CODE", isEmpty(u.dept) ? "[]" : u.dept);
            m.put("OU", departments.getOrDefault(u.dept, ""));
        } else if (u.identity.equals("DCHF_CLOUD")) {
            m.put("LoginName", u.account);
            m.put("UserName", u.name);
            m.put("Email", u.email);
            m.put("Mobile", u.phone);
            m.put("OrganizationName", departments.getOrDefault(u.dept, ""));
        } else {
            m.put("LoginName", u.account);
            m.put("UserName", u.name);
            m.put("MOBILE", mobile);
        }
        m.putAll(u.extra);
        return new JSONObject(true).fluentPut("identity", u.identity).fluentPut("message", m);
    }

    static Object tokenPostpone(String deviceId, String verifyCode) {
        Session s = null;
        for (Session x : sessions.values()) {
            if (x.verifyCode.equals(verifyCode)) {
                s = x;
            }
        }
        if (s == null || (s.deviceId != null && !s.deviceId.equals(deviceId))) {
            throw new Fail(401, err("6000103", "校验码无效，请重新登录"));
        }
        sessions.remove(s.token);
        s.token = random(16);
        sessions.put(s.token, s);
        lastSession = s;
        return new JSONObject().fluentPut("token", s.token);
    }

    static Object cucToken(HttpExchange ex, JSONObject b) {
        User u = session(ex).user;
        if (!PKG.equals(b.getString("pkgName"))) {
            throw new Fail(400, err("4000002", "应用包名无效"));
        }
        String t = random(16);
        cloudTokens.put(t, u);
        return new JSONObject(true).fluentPut("token", t).fluentPut("cid", u.cid);
    }

    static Object cloudUserInfo(User u) {
        return new JSONObject(true).fluentPut("nickName", u.name).fluentPut("email", u.email)
                .fluentPut("phone", u.phone).fluentPut("location", departments.getOrDefault(u.dept, ""))
                .fluentPut("iconURL", u.extra.getOrDefault("avatarUrl", BASE + "/ssocucavatar/" + u.account));
    }

    static Object fcaLogon(JSONObject b) {
        String name = b.getString("LogonName");
        for (User u : users) {
            if (u.identity.equals("DCHF_CLOUD") && u.account.equals(name) && u.password.equals(b.getString("Password"))) {
                String t = random(16);
                fcaTokens.put(t, u.account);
                return json(200, new JSONObject(true).fluentPut("LogonName", u.account).fluentPut("UserName", u.name)
                        .fluentPut("Email", u.email).fluentPut("Mobile", u.phone)).header("token", t);
            }
        }
        throw new Fail(401, new JSONObject().fluentPut("Message", "用户名或密码错误"));
    }

    static Object exchangeToken(JSONObject b) {
        User u = cloudTokens.get(b.getString("token"));
        if (u == null || !u.cid.equals(b.getString("cid"))) {
            throw new Fail(400, err("6000104", "云令牌无效"));
        }
        Session s = newSession(u, b.getString("deviceId"));
        return new JSONObject(true).fluentPut("token", s.token).fluentPut("verifyCode", s.verifyCode)
                .fluentPut("identity", u.identity);
    }

    static Object xgBind(JSONObject b) {
        String deviceId = b.getString("deviceid");
        String pushToken = b.getString("deviceToken");
        if (isEmpty(deviceId) || isEmpty(pushToken)) {
            throw new Fail(400, err("4000003", "缺少设备号或推送令牌"));
        }
        pushTokens.put(deviceId, pushToken);
        return new JSONObject(true).fluentPut("code", "200").fluentPut("msg", "推送绑定成功");
    }

    static Object version(String appId) {
        JSONObject v = versions.get(appId);
        if (v == null) {
            throw new Fail(404, err("4040002", "应用不存在"));
        }
        return v;
    }

    static Object downloadPkg(String appKey, String os) {
        JSONObject v = (JSONObject) version(appKey);
        byte[] data = ("package " + appKey + " " + v.getString("name") + " (" + v.getString("number") + ") for "
                + (os == null ? "ANDROID" : os) + "\n").getBytes(StandardCharsets.UTF_8);
        return attachment("application/vnd.android.package-archive", appKey + "-" + v.getString("name") + ".apk", data);
    }

    static Object appPacket(String appId) {
        for (App a : apps) {
            if (a.id.equals(appId)) {
                if (a.type.equals("LIGHT")) {
                    return attachment("application/zip", a.appKey + ".zip", zip(a.appKey + "/index.html", page(a.name)));
                }
                return attachment("application/vnd.android.package-archive", a.appKey + ".apk",
                        ("package " + a.appKey + " " + a.entrance + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        throw new Fail(404, err("4040002", "应用不存在"));
    }

    static Object mainTopAds(String type) {
        JSONArray out = new JSONArray();
        for (JSONObject a : ads) {
            if (a.getString("type").equals(type)) {
                out.add(new JSONObject(true).fluentPut("pictureUrl", a.get("pictureUrl"))
                        .fluentPut("redirectType", a.get("redirectType")).fluentPut("hrefUrl", a.get("hrefUrl")));
            }
        }
        return out;
    }

    static Object msgAd() {
        for (JSONObject a : ads) {
            if (a.getString("type").equals("msg")) {
                return new JSONObject(true).fluentPut("pictureUrl", a.get("pictureUrl"))
                        .fluentPut("hrefUrl", a.get("hrefUrl")).fluentPut("durationTime", a.get("durationTime"));
            }
        }
        throw new Fail(404, err("4040003", "暂无广告"));
    }

    static Object apps(Session s) {
        JSONObject out = new JSONObject(true);
        for (String sec : new String[] {"upclassifiedsection", "downclassifiedsection", "information", "reportform"}) {
            out.put(sec, new JSONArray());
        }
        for (App a : apps) {
            if (s != null && !a.identities.isEmpty() && !a.identities.contains(s.user.identity)) {
                continue;
            }
            out.getJSONArray(a.section).add(new JSONObject(true).fluentPut("id", a.id).fluentPut("name", a.name)
                    .fluentPut("appKey", a.appKey).fluentPut("icon", BASE + "/files/icon_" + a.appKey + ".png")
                    .fluentPut("custom", a.custom).fluentPut("appType", a.type).fluentPut("entrance", a.entrance)
                    .fluentPut("versionNumber", "1").fluentPut("versionName", "1.0"));
        }
        return out;
    }

    static Object msgsModules(String receiver) {
        if (isEmpty(receiver)) {
            throw new Fail(400, err("4000004", "缺少接收人"));
        }
        JSONArray out = new JSONArray();
        for (JSONObject m : modules.values()) {
            JSONObject o = new JSONObject(true);
            o.putAll(m);
            int unread = 0, read = 0;
            Msg last = null;
            for (Msg x : messages) {
                if (x.receiver.equals(receiver) && x.apiKey.equals(m.getString("apiKey"))) {
                    if (x.read) {
                        read++;
                    } else {
                        unread++;
                    }
                    if (last == null || x.time.compareTo(last.time) > 0) {
                        last = x;
                    }
                }
            }
            o.put("msgCount", unread);
            o.put("readCount", read);
            if (last != null) {
                o.put("lastTime", last.time);
                o.put("title", last.title);
            }
            out.add(o);
        }
        return out;
    }

    static Object avatar(String id) {
        for (User u : users) {
            if (id.equals(u.account) || id.equals(u.cid) || id.equals(u.phone)) {
                return new Reply(200, "image/png", png(0x404040 | (u.cid.hashCode() * 0x9E3779B1 & 0xBFBFBF), 96, 96));
            }
        }
        throw new Fail(404, err("4040004", "用户不存在"));
    }

    static Object department(String depId) {
        depId = depId.startsWith("/") ? depId.substring(1) : depId;
        String name = departments.get(depId);
        if (name == null) {
            throw new Fail(404, err("4040005", "部门不存在"));
        }
        return new JSONObject(true).fluentPut("id", depId).fluentPut("name", name);
    }

    static Object collections(String userId) {
        userId = userId.startsWith("/") ? userId.substring(1) : userId;
        for (User u : users) {
            if (u.account.equals(userId)) {
                return favourites.getOrDefault(userId, new JSONArray());
            }
        }
        throw new Fail(404, err("4040004", "用户不存在"));
    }

    static Object file(String name) {
        byte[] b = files.get(name);
        if (b == null) {
            throw new Fail(404, err("4040006", "文件不存在"));
        }
        return new Reply(200, "image/png", b);
    }

    static Object webPage(String appKey) {
        for (App a : apps) {
            if (a.appKey.equals(appKey)) {
                return new Reply(200, "text/html;charset=UTF-8", page(a.name));
            }
        }
        throw new Fail(404, err("4040002", "应用不存在"));
    }

    // ---------------------------------------------------------------- cloudUserApi (TEA hex in, TEA hex out)

    static Object cloudUserApi(String method, HttpExchange ex) {
        if (!method.equals("GET") && !method.equals("POST")) {
            throw new Fail(405, err("4050000", "方法不支持"));
        }
        String hex = query(ex).get("json");
        if (hex == null && method.equals("POST")) {
            hex = new String(readBody(ex), StandardCharsets.UTF_8);
        }
        String plain = hex == null ? null : tea.hex_de(hex, TEA_KEY, TEA_ROUNDS);
        if (plain == null) {
            throw new Fail(400, err("4000005", "请求无法解密"));
        }
        JSONObject r = cloudAction(JSON.parseObject(plain));
        return new Reply(200, "text/plain;charset=UTF-8",
                tea.hex_en(JSON.toJSONString(r).getBytes(StandardCharsets.UTF_8), TEA_KEY, TEA_ROUNDS)
                        .getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject cloudAction(JSONObject b) {
        String action = String.valueOf(b.getString("action"));
        switch (action) {
            case "phoneExist": {
                String phone = b.getString("phone");
                if (phone == null || !phone.matches(PHONE)) {
                    return cloud("0x1011", "手机号不合法", null);
                }
                return userByPhone(phone) != null ? cloud("0x1012", "手机号已注册", null) : cloud("0x1013", "手机号未注册", null);
            }
            case "getSms": {
                String phone = b.getString("phone");
                if (phone == null || !phone.matches(PHONE)) {
                    return cloud("0x1011", "手机号不合法", null);
                }
                return issueSms(phone) ? cloud("0x0000", "发送成功", null) : cloud("0x1031", "短信发送次数已达上限", null);
            }
            case "checkAuthcode": {
                String c = checkSms(b.getString("phone"), b.getString("authCode"));
                return cloud(c, smsError(c), null);
            }
            case "regByPhoneOrEmail": {
                String phone = b.getString("phoneOrEmail");
                if (phone == null || !phone.matches(PHONE)) {
                    return cloud("0x1011", "手机号不合法", null);
                }
                if (userByPhone(phone) != null) {
                    return cloud("0x1012", "手机号已注册", null);
                }
                String c = checkSms(phone, b.getString("authCode"));
                if (!c.equals("0x0000")) {
                    return cloud(c, smsError(c), null);
                }
                if (isEmpty(b.getString("password"))) {
                    return cloud("0x2051", "密码不能为空", null);
                }
                smsCodes.remove(phone);
                User u = user(phone, null, "USER", true, phone, "", phone, String.format("c%04d", nextCid++), "");
                u.cloudPwd = b.getString("password");
                return cloud("0x0000", "注册成功", new JSONObject().fluentPut("cid", u.cid));
            }
            case "resetPwdByPhone": {
                String phone = b.getString("phone");
                String c = checkSms(phone, b.getString("authCode"));
                if (!c.equals("0x0000")) {
                    return cloud(c, smsError(c), null);
                }
                User u = userByPhone(phone);
                if (u == null || isEmpty(b.getString("newPwd"))) {
                    return cloud("0x2052", "重置密码失败", null);
                }
                smsCodes.remove(phone);
                u.cloudPwd = b.getString("newPwd");
                return cloud("0x0000", "重置成功", null);
            }
            case "login": {
                String name = b.getString("accountName");
                if (name == null || !(name.matches(PHONE) || name.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$"))) {
                    return cloud("0x2001", "登录账号不合法", null);
                }
                User u = null;
                for (User x : users) {
                    if (name.equals(x.phone) || name.equals(x.email)) {
                        u = x;
                    }
                }
                if (u == null) {
                    return cloud("0x2002", "登录账号不存在", null);
                }
                if (u.cloudPwd == null || !u.cloudPwd.equals(b.getString("password"))) {
                    return cloud("0x2004", "密码错误", null);
                }
                String t = random(16);
                cloudTokens.put(t, u);
                return cloud("0x0000", "登录成功", new JSONObject(true).fluentPut("userToken", t).fluentPut("cid", u.cid)
                        .fluentPut("phone", u.phone).fluentPut("email", u.email));
            }
            default:
                for (Area a : AREAS) {
                    JSONObject answer = a.cloudAction(action, b);
                    if (answer != null) {
                        return answer;
                    }
                }
                return cloud("0x0001", "未知操作: " + action, null);
        }
    }

    static JSONObject cloud(String code, String msg, JSONObject data) {
        JSONObject r = new JSONObject(true).fluentPut("code", code).fluentPut("msg", msg);
        if (data != null) {
            r.put("data", data);
        }
        return r;
    }

    // ---------------------------------------------------------------- helpers

    static boolean issueSms(String phone) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + phone;
        int n = smsSent.getOrDefault(day, 0);
        if (n >= SMS_DAILY_LIMIT) {
            return false;
        }
        smsSent.put(day, n + 1);
        Sms s = new Sms();
        s.code = String.format("%06d", RND.nextInt(1000000));
        s.time = System.currentTimeMillis();
        smsCodes.put(phone, s);
        lastSmsCode = s.code;
        return true;
    }

    /** Cloud code for an SMS check: 0x0000 ok, 0x0045 malformed, 0x0043 none sent, 0x0042 expired, 0x0044 wrong. */
    static String checkSms(String phone, String code) {
        if (code == null || !code.matches("\\d{6}")) {
            return "0x0045";
        }
        Sms s = phone == null ? null : smsCodes.get(phone);
        if (s == null) {
            return "0x0043";
        }
        if (System.currentTimeMillis() - s.time > SMS_TTL_MS) {
            return "0x0042";
        }
        return s.code.equals(code) ? "0x0000" : "0x0044";
    }

    static String smsError(String code) {
        switch (code) {
            case "0x0000": return "验证成功";
            case "0x0042": return "验证码过期";
            case "0x0043": return "验证码不存在";
            case "0x0044": return "验证码错误";
            default: return "验证码不合法";
        }
    }

    static User userByPhone(String phone) {
        for (User u : users) {
            if (phone != null && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    static Session newSession(User u, String deviceId) {
        Session s = new Session();
        s.user = u;
        s.token = random(16);
        s.verifyCode = random(8);
        s.deviceId = isEmpty(deviceId) ? null : deviceId;
        sessions.put(s.token, s);
        lastSession = s;
        return s;
    }

    /** Session of the X-CH-TouchC-Token header; the latest session when the header is absent or empty. */
    static Session optionalSession(HttpExchange ex) {
        String t = ex.getRequestHeaders().getFirst("X-CH-TouchC-Token");
        if (isEmpty(t)) {
            return lastSession;
        }
        Session s = sessions.get(t);
        if (s == null) {
            throw new Fail(401, err("6000103", "登录已失效，请重新登录"));
        }
        return s;
    }

    static Session session(HttpExchange ex) {
        Session s = optionalSession(ex);
        if (s == null) {
            throw new Fail(401, err("6000103", "请先登录"));
        }
        return s;
    }

    static JSONObject err(String code, String info) {
        return new JSONObject(true).fluentPut("code", code).fluentPut("info", info);
    }

    static void want(String method, String expected) {
        if (!method.equals(expected)) {
            throw new Fail(405, err("4050000", "方法不支持"));
        }
    }

    static String arg(String[] seg, int i) {
        if (seg.length <= i || seg[i].isEmpty()) {
            throw new Fail(404, err("4040000", "缺少路径参数"));
        }
        return seg[i];
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static JSONObject body(HttpExchange ex) {
        JSONObject o = JSON.parseObject(new String(readBody(ex), StandardCharsets.UTF_8));
        return o == null ? new JSONObject() : o;
    }

    static byte[] readBody(HttpExchange ex) {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The parts of a multipart/form-data body by name, each byte one char (ISO-8859-1) so that a file comes back as
     * it was sent; a file part's file name under name + "#filename". A body of another type answers 400.
     */
    static Map<String, String> parts(HttpExchange ex) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || b < 0) {
            throw new Fail(400, err("4000201", "上传内容格式错误"));
        }
        String boundary = "--" + type.substring(b + "boundary=".length()).split(";")[0].replace("\"", "");
        Map<String, String> parts = new HashMap<>();
        for (String part : new String(readBody(ex), StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            int n = part.indexOf("name=\"");
            if (end < 0 || n < 0 || n > end) {
                continue;
            }
            String headers = part.substring(0, end);
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            parts.put(name, part.substring(end + 4, part.length() - 2)); // less the CRLF before the next boundary
            int f = headers.indexOf("filename=\"");
            if (f >= 0) {
                parts.put(name + "#filename", headers.substring(f + 10, headers.indexOf('"', f + 10)));
            }
        }
        return parts;
    }

    static Map<String, String> query(HttpExchange ex) {
        return form(ex.getRequestURI().getRawQuery());
    }

    /** The pairs of a URL-encoded query or form body (null gives none). */
    static Map<String, String> form(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int eq = p.indexOf('=');
                String k = eq < 0 ? p : p.substring(0, eq);
                String v = eq < 0 ? "" : p.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static byte[] page(String title) {
        return WebAppApi.page(title);
    }

    static byte[] zip(String entry, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(data);
            z.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A PNG of one solid colour. */
    static byte[] png(int rgb, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb & 0xFFFFFF));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The shipped splash image: a class-path resource, else stubs/server/stubserver/welcome.png under the working dir
     *  or the class location, or one of their parents. */
    static byte[] welcomePng() {
        try (InputStream in = BackendServer.class.getResourceAsStream("welcome.png")) {
            if (in != null) {
                return in.readAllBytes();
            }
            List<Path> starts = new ArrayList<>();
            starts.add(Paths.get("").toAbsolutePath());
            try {
                starts.add(Paths.get(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
            } catch (Exception e) {
                // no code source: the working dir alone is searched
            }
            for (Path dir : starts) {
                for (Path d = dir; d != null; d = d.getParent()) {
                    Path p = d.resolve(Paths.get("stubs", "server", "stubserver", "welcome.png"));
                    if (Files.isRegularFile(p)) {
                        return Files.readAllBytes(p);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        throw new IllegalStateException("welcome.png not found: neither on the class path nor under stubs/server/stubserver/");
    }
}
