// Stand-in for the backend's personal-centre services (part of the backend stand-in, see BackendServer): feedback,
// recommended apps, the about page, re-login, account binding, bound devices, avatars, the employee card and the
// cloud-account actions of the profile screens.
package stubserver;

/*
 * Endpoints (URLs as in TouchC.Data):
 *   POST feedback {content, source}          keeps the feedback; empty content answers 400 {code, des}
 *   GET  apprecommendings?page&pageSize      {totalElements, totalPages, number, next, previous,
 *                                            content:[{icon, description, name, downloadUrl, entrance}]}
 *   GET  aboutURL                            the about page
 *   POST ssoUser  TEA({action:"login", accountName:cid or phone, password (plain)}) -> TEA({code, msg, data{userToken, cid}})
 *   POST accountBind {account, passWord, deviceId}   binds the signed-in cloud user to an enterprise account: {identity}
 *   GET  device_bind                         the signed-in user's bound devices [{deviceId, phoneModel, time}]
 *   DELETE device_unbind<deviceId>           unbinds one of them (the id is appended to the key's URL)
 *   POST qiniutoken {key, expireTime}        {token, url:[base]} for an upload to the storage cloud (StorageApi), which
 *                                            serves the file at base/key
 *   PUT  updateavatar {pkgName, avatarUrl}   keeps the user's new avatar (a key uploaded with a token of qiniutoken)
 *   POST userinfo_modify (form: empno, tel, other_tel, address, attr)   edits the employee card of sso_fca_userinfo:
 *                                            {message:{result:"success"}} or {message:{result:"error:<why>"}}
 *   cloudUserApi actions updateUserInfo, updateUserDetail, bindPhone, emailExist, getEmailCode, bindEmail, updatePassword
 *                                            (userToken and cid of cloudUserApi login / cucToken)
 * Seed: the employee card fields of 20150001 (office phone, spare mobile, company phone, address, a QQ account, an
 * 18-digit ID card and a 19-digit bank card); two more devices bound to 20150001; three recommended apps.
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javaTEA.tea;

final class PersonalApi implements BackendServer.Area {
    static final String MAIL = "^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$";
    static final List<JSONObject> feedback = new ArrayList<>();
    private final List<JSONObject> recommended = new ArrayList<>();
    /** Model and binding time of each bound device. */
    private final Map<String, String[]> devices = new HashMap<>();
    private final Map<BackendServer.User, String> locations = new HashMap<>();
    private final Map<String, String> uploadTokens = new HashMap<>();

    @Override
    public void seed() {
        feedback.clear();
        recommended.clear();
        devices.clear();
        locations.clear();
        uploadTokens.clear();
        BackendServer.User zhang = BackendServer.users.get(0);
        zhang.extra.fluentPut("ICNUM", "110101199001011234").fluentPut("CARD", "6222020200112233445")
                .fluentPut("office", "010-88880001").fluentPut("Spare_Mobile", "[]").fluentPut("company", "010-88880000")
                .fluentPut("Address", "北京市海淀区中关村大街1号").fluentPut("attr", new JSONObject(true).fluentPut("QQ0", "10001"));
        device("860000000000002", "华为 Mate 10", "2023-11-02 09:12:00", zhang);
        device("860000000000003", "小米 6", "2023-12-20 18:40:00", zhang);
        recommend("移动考勤", "上下班打卡与请假", "com.syvovio.attend");
        recommend("差旅助手", "机票酒店一站预订", "com.syvovio.travel");
        recommend("企业云盘", "文件随时随地同步", "com.syvovio.disk");
    }

    private void device(String id, String model, String time, BackendServer.User owner) {
        BackendServer.deviceOwner.put(id, owner);
        devices.put(id, new String[] {model, time});
    }

    private void recommend(String name, String description, String entrance) {
        String file = entrance + ".apk";
        BackendServer.files.put(file, ("package " + entrance + "\n").getBytes(StandardCharsets.UTF_8));
        BackendServer.files.put(entrance + ".png", BackendServer.png(0x3949AB + recommended.size() * 0x202000, 96, 96));
        recommended.add(new JSONObject(true).fluentPut("icon", BackendServer.BASE + "/files/" + entrance + ".png")
                .fluentPut("description", description).fluentPut("name", name)
                .fluentPut("downloadUrl", BackendServer.BASE + "/files/" + file).fluentPut("entrance", entrance));
    }

    @Override
    public Object route(String head, String[] seg, HttpExchange ex) {
        String method = ex.getRequestMethod();
        if (head.startsWith("device_unbind")) {
            BackendServer.want(method, "DELETE");
            return unbind(BackendServer.session(ex).user, head.substring("device_unbind".length()));
        }
        switch (head) {
            case "feedback":
                BackendServer.want(method, "POST");
                return feedback(BackendServer.session(ex).user, BackendServer.body(ex));
            case "apprecommendings":
                BackendServer.want(method, "GET");
                return recommendings(BackendServer.query(ex));
            case "aboutURL":
                BackendServer.want(method, "GET");
                return new BackendServer.Reply(200, "text/html;charset=UTF-8", BackendServer.page("关于移动办公"));
            case "ssoUser":
                BackendServer.want(method, "POST");
                return tea(ssoUser(JSON.parseObject(untea(BackendServer.readBody(ex)))));
            case "accountBind":
                BackendServer.want(method, "POST");
                return accountBind(BackendServer.session(ex).user, BackendServer.body(ex));
            case "device_bind":
                BackendServer.want(method, "GET");
                return devices(BackendServer.session(ex).user);
            case "qiniutoken":
                BackendServer.want(method, "POST");
                return uploadToken(BackendServer.session(ex).user, BackendServer.body(ex));
            case "updateavatar":
                BackendServer.want(method, "PUT");
                return updateAvatar(BackendServer.session(ex).user, BackendServer.body(ex));
            case "userinfo_modify":
                BackendServer.want(method, "POST");
                return modify(form(ex));
            default:
                return null;
        }
    }

    private Object feedback(BackendServer.User u, JSONObject b) {
        String content = b.getString("content");
        if (content == null || content.trim().isEmpty()) {
            throw new BackendServer.Fail(400, BackendServer.err("4000010", "反馈内容不能为空")
                    .fluentPut("des", "反馈内容不能为空"));
        }
        feedback.add(new JSONObject(true).fluentPut("account", u.account).fluentPut("content", content)
                .fluentPut("source", b.getString("source")).fluentPut("time", BackendServer.now()));
        return BackendServer.json(201, new JSONObject(true).fluentPut("code", "201").fluentPut("msg", "感谢您的反馈"));
    }

    private Object recommendings(Map<String, String> q) {
        int[] paging = MessageCentreApi.paging(q);
        int page = paging[0];
        int size = paging[1];
        int pages = (recommended.size() + size - 1) / size;
        JSONArray content = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(recommended.size(), page * size); i++) {
            content.add(recommended.get(i));
        }
        return new JSONObject(true).fluentPut("totalElements", recommended.size()).fluentPut("totalPages", pages)
                .fluentPut("number", page).fluentPut("next", page < pages).fluentPut("previous", page > 1)
                .fluentPut("content", content);
    }

    static String untea(byte[] body) {
        String plain = tea.hex_de(new String(body, StandardCharsets.UTF_8), BackendServer.TEA_KEY, BackendServer.TEA_ROUNDS);
        if (plain == null) {
            throw new BackendServer.Fail(400, BackendServer.err("4000005", "请求无法解密"));
        }
        return plain;
    }

    static BackendServer.Reply tea(JSONObject answer) {
        return new BackendServer.Reply(200, "text/plain;charset=UTF-8", tea.hex_en(JSON.toJSONString(answer)
                .getBytes(StandardCharsets.UTF_8), BackendServer.TEA_KEY, BackendServer.TEA_ROUNDS).getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject ssoUser(JSONObject b) {
        if (!"login".equals(b.getString("action"))) {
            return BackendServer.cloud("0x0001", "未知操作: " + b.getString("action"), null);
        }
        String name = b.getString("accountName");
        if (BackendServer.isEmpty(name)) {
            return BackendServer.cloud("0x2001", "登录账号不合法", null);
        }
        for (BackendServer.User u : BackendServer.users) {
            if (name.equals(u.cid) || name.equals(u.phone)) {
                if (u.password == null || !u.password.equals(b.getString("password"))) {
                    return BackendServer.cloud("0x2004", "密码错误", null);
                }
                String t = BackendServer.random(16);
                BackendServer.cloudTokens.put(t, u);
                return BackendServer.cloud("0x0000", "登录成功", new JSONObject(true).fluentPut("userToken", t).fluentPut("cid", u.cid));
            }
        }
        return BackendServer.cloud("0x2002", "登录账号不存在", null);
    }

    private Object accountBind(BackendServer.User u, JSONObject b) {
        for (BackendServer.User x : BackendServer.users) {
            if (!x.identity.equals("USER") && x.account.equals(b.getString("account"))
                    && x.password != null && x.password.equals(b.getString("passWord"))) {
                if (!u.identity.equals("USER")) {
                    throw new BackendServer.Fail(400, BackendServer.err("2000301", "当前用户已认证"));
                }
                u.identity = x.identity;
                return new JSONObject(true).fluentPut("identity", x.identity).fluentPut("account", x.account);
            }
        }
        throw new BackendServer.Fail(400, BackendServer.err("2000302", "企业账号或密码错误"));
    }

    private Object devices(BackendServer.User u) {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, BackendServer.User> e : BackendServer.deviceOwner.entrySet()) {
            if (e.getValue() == u) {
                String[] d = devices.getOrDefault(e.getKey(), new String[] {"Android 手机", BackendServer.now()});
                out.add(new JSONObject(true).fluentPut("time", d[1]).fluentPut("deviceId", e.getKey()).fluentPut("phoneModel", d[0]));
            }
        }
        out.sort((a, b) -> ((JSONObject) a).getString("time").compareTo(((JSONObject) b).getString("time")));
        return out;
    }

    private Object unbind(BackendServer.User u, String deviceId) {
        if (BackendServer.deviceOwner.get(deviceId) != u) {
            throw new BackendServer.Fail(404, BackendServer.err("2000205", "设备未绑定"));
        }
        BackendServer.deviceOwner.remove(deviceId);
        devices.remove(deviceId);
        return new JSONObject(true).fluentPut("code", "200").fluentPut("msg", "解绑成功");
    }

    private Object uploadToken(BackendServer.User u, JSONObject b) {
        if (BackendServer.isEmpty(b.getString("key"))) {
            throw new BackendServer.Fail(400, BackendServer.err("4000011", "缺少文件名"));
        }
        String token = StorageApi.token(b.getString("key"), b.getLongValue("expireTime"));
        uploadTokens.put(b.getString("key"), token);
        return new JSONObject(true).fluentPut("token", token).fluentPut("url", new JSONArray().fluentAdd(BackendServer.BASE + "/files"));
    }

    private Object updateAvatar(BackendServer.User u, JSONObject b) {
        String url = b.getString("avatarUrl");
        String key = url == null ? null : url.substring(url.lastIndexOf('/') + 1);
        if (key == null || !uploadTokens.containsKey(key) || !BackendServer.files.containsKey(key)) {
            throw new BackendServer.Fail(400, BackendServer.err("4000012", "头像未上传"));
        }
        u.extra.put("avatarUrl", url);
        return new JSONObject(true).fluentPut("code", "200").fluentPut("avatarUrl", url);
    }

    /** The urlencoded form of the request body. */
    static Map<String, String> form(HttpExchange ex) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String p : new String(BackendServer.readBody(ex), StandardCharsets.UTF_8).split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    private Object modify(Map<String, String> f) {
        BackendServer.User u = null;
        for (BackendServer.User x : BackendServer.users) {
            if (x.identity.equals("CH_SSO") && x.account.equals(f.get("empno"))) {
                u = x;
            }
        }
        String result = "success";
        String tel = f.getOrDefault("tel", "");
        if (u == null) {
            result = "error:员工不存在";
        } else if (!tel.matches(BackendServer.PHONE)) {
            result = "error:手机号码格式不正确";
        } else {
            u.phone = tel;
            for (String pair : f.getOrDefault("other_tel", "").split(",")) {
                String[] kv = pair.split("☆", -1);
                String field = kv[0].equals("办公电话") ? "office" : kv[0].equals("备用手机号") ? "Spare_Mobile"
                        : kv[0].equals("公司电话") ? "company" : null;
                if (field != null && kv.length == 2) {
                    u.extra.put(field, kv[1].isEmpty() ? "[]" : kv[1]);
                }
            }
            String address = f.getOrDefault("address", "");
            u.extra.put("Address", address.isEmpty() ? "[]" : address);
            JSONObject attr = new JSONObject(true);
            for (String pair : f.getOrDefault("attr", "").split(",")) {
                String[] kv = pair.split("☆", -1);
                if (kv.length == 2 && !kv[1].isEmpty()) {
                    attr.put(kv[0], kv[1]);
                }
            }
            u.extra.put("attr", attr.isEmpty() ? "[]" : attr);
        }
        return new JSONObject().fluentPut("message", new JSONObject().fluentPut("result", result));
    }

    @Override
    public JSONObject cloudAction(String action, JSONObject b) {
        switch (action) {
            case "emailExist":
            case "getEmailCode": {
                String email = b.getString("email");
                if (email == null || !email.matches(MAIL)) {
                    return BackendServer.cloud("0x1021", "邮箱不合法", null);
                }
                if (action.equals("getEmailCode")) {
                    return BackendServer.issueSms(email) ? BackendServer.cloud("0x0000", "发送成功", null)
                            : BackendServer.cloud("0x0041", "验证码发送失败", null);
                }
                return byEmail(email) != null ? BackendServer.cloud("0x1022", "邮箱已注册", null)
                        : BackendServer.cloud("0x1023", "邮箱未注册", null);
            }
            case "updateUserInfo":
            case "updateUserDetail":
            case "bindPhone":
            case "bindEmail":
            case "updatePassword":
                break;
            default:
                return null;
        }
        if (BackendServer.isEmpty(b.getString("userToken"))) {
            return BackendServer.cloud("0x2022", "令牌为空", null);
        }
        if (BackendServer.isEmpty(b.getString("cid"))) {
            return BackendServer.cloud("0x2031", "用户ID为空", null);
        }
        BackendServer.User u = BackendServer.cloudTokens.get(b.getString("userToken"));
        if (u == null || !u.cid.equals(b.getString("cid"))) {
            return BackendServer.cloud("0x2023", "令牌不合法", null);
        }
        switch (action) {
            case "updateUserInfo":
                u.name = b.getString("nickName");
                return BackendServer.cloud("0x0000", "修改成功", null);
            case "updateUserDetail":
                locations.put(u, b.getString("location"));
                return BackendServer.cloud("0x0000", "修改成功", null);
            case "bindPhone": {
                String phone = b.getString("phone");
                BackendServer.User other = BackendServer.userByPhone(phone);
                if (other != null && other != u) {
                    return BackendServer.cloud("0x1012", "手机号已注册", null);
                }
                String c = BackendServer.checkSms(phone, b.getString("authCode"));
                if (!c.equals("0x0000")) {
                    return BackendServer.cloud(c, BackendServer.smsError(c), null);
                }
                BackendServer.smsCodes.remove(phone);
                u.phone = phone;
                return BackendServer.cloud("0x0000", "绑定成功", null);
            }
            case "bindEmail": {
                String email = b.getString("email");
                BackendServer.User other = email == null ? null : byEmail(email);
                if (other != null && other != u) {
                    return BackendServer.cloud("0x1022", "邮箱已注册", null);
                }
                String c = BackendServer.checkSms(email, b.getString("authCode"));
                if (!c.equals("0x0000")) {
                    return BackendServer.cloud(c, BackendServer.smsError(c), null);
                }
                BackendServer.smsCodes.remove(email);
                u.email = email;
                return BackendServer.cloud("0x0000", "绑定成功", null);
            }
            default: {
                if (u.cloudPwd == null || !u.cloudPwd.equals(b.getString("oldPwd"))) {
                    return BackendServer.cloud("0x2004", "密码错误", null);
                }
                if (BackendServer.isEmpty(b.getString("newPwd"))) {
                    return BackendServer.cloud("0x2051", "更新密码失败", null);
                }
                u.cloudPwd = b.getString("newPwd");
                return BackendServer.cloud("0x0000", "修改成功", null);
            }
        }
    }

    private static BackendServer.User byEmail(String email) {
        for (BackendServer.User u : BackendServer.users) {
            if (email.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }
}
