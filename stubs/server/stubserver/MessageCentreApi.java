// Stand-in for the backend's message centre and mail box (part of the backend stand-in, see BackendServer):
// the messages of a box page by page, marking them read, the articles of a special box, and the user's mails.
package stubserver;

/*
 * Endpoints (URLs as in TouchC.Data):
 *   GET  msgsReceiver/{receiver}/{apiKey}?page=1&pageSize=10  one page of the box's messages, newest first:
 *        {content:[...], totalElements, totalPages, number}; a BUSINESS box's rows are {id, sender, receiver, readFlag,
 *        msg, title, time, businessModule, addition}, a SPECIAL box's {id, title, content, name, pictureUrl, hrefUrl,
 *        published, specialId, updateTime}; page < 1 answers 400 {code, info}
 *   POST markAsRead {"ids":["3",...]}   marks those messages read (msgsModules then counts them as read)
 *   GET  article/{id}                   the page of a special box's message
 *   GET  mailList                       the signed-in user's mails, newest first: [{id, title, time, content, read}]
 * Seed (on top of BackendServer's messages): twelve more read notices in box 20001 for 20150001 (so the box has two
 * pages), a message in 20003 that opens the approval app (action 2) and one that opens its detail (action 3), a notice
 * in 20001 with a link (action 4), two more articles in 20002; three mails for 20150001 (two unread), one for lisi;
 * the cloud user 13800000005 / user123 (USER, c0005), who has no messages yet; the app 消息盒子, the local inbox of
 * pushed messages, which nothing else in the app opens. The boxes 会议通知 (20004, of the meeting app 152, which
 * also names the pushes such as 取消会议通知) and 任务提醒 (20005, of the task app 12) each hold a message for
 * 20150001 that opens its meeting or task (action 3).
 */

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class MessageCentreApi implements BackendServer.Area {
    /** Sender, body and addition of a message, by message. */
    private final Map<BackendServer.Msg, JSONObject> details = new IdentityHashMap<>();
    private final List<JSONObject> mails = new ArrayList<>();

    @Override
    public void seed() {
        details.clear();
        mails.clear();
        BackendServer.user("13800000005", "user123", "USER", true, "孙八", "sunba@example.com", "13800000005", "c0005", "");
        BackendServer.nextCid = 6;
        BackendServer.app("14", "消息盒子", "native_messagebox", "NATIVE",
                BackendServer.PKG + ".touchc.modules.messagebox.MessageBoxActivity", "downclassifiedsection");
        for (int day = 1; day <= 12; day++) {
            BackendServer.msg("20150001", "20001", "系统周报第" + day + "期", String.format("2023-12-%02d 09:00:00", day), true);
        }
        detail(added("20150001", "20003", "报销单待您审批", "2024-01-06 10:00:00", false),
                "审批中心", "报销单 BX-001 待您审批", 2, "");
        detail(added("20150001", "20003", "付款单待您审批", "2024-01-06 10:30:00", false),
                "审批中心", "付款单 FK-002 待您审批", 3, "{\"id\":\"FK-002\"}");
        detail(added("20150001", "20001", "新版使用指南", "2024-01-03 11:00:00", false),
                "系统管理员", "新版使用指南已发布", 4, "{\"url\":\"" + BackendServer.BASE + "/web/web_help\"}");
        BackendServer.module("20004", "会议通知", "BUSINESS", 152);
        BackendServer.module("20005", "任务提醒", "BUSINESS", 12);
        detail(added("20150001", "20004", "预算沟通会邀请", "2023-12-21 09:00:00", true),
                "会议", "孙七邀请您参加预算沟通会", 3, "{\"id\":\"2002\"}");
        detail(added("20150001", "20005", "季度总结待处理", "2023-12-20 09:00:00", true),
                "任务", "季度总结已分派给您", 3, "{\"id\":\"1002\",\"type\":\"2\"}");
        BackendServer.msg("20150001", "20002", "第一季度工作会议纪要", "2024-01-02 08:00:00", true);
        BackendServer.msg("20150001", "20002", "春节放假安排", "2024-01-01 08:00:00", true);
        mail("20150001", "周例会通知", "2024-01-05 09:30:00", "请于周一上午十点参加周例会。", false);
        mail("20150001", "报销已到账", "2024-01-04 15:00:00", "您提交的报销单 BX-000 已打款。", false);
        mail("20150001", "欢迎使用星河邮箱", "2024-01-01 08:00:00", "这是您的企业邮箱。", true);
        mail("lisi", "月度结账提醒", "2024-01-05 10:00:00", "请于本月25日前完成结账。", false);
    }

    /** Adds the message to the backend's messages and returns it. */
    private static BackendServer.Msg added(String receiver, String apiKey, String title, String time, boolean read) {
        BackendServer.msg(receiver, apiKey, title, time, read);
        return BackendServer.messages.get(BackendServer.messages.size() - 1);
    }

    private void detail(BackendServer.Msg m, String sender, String body, int action, String data) {
        JSONObject addition = new JSONObject(true).fluentPut("action", action).fluentPut("data", data);
        details.put(m, new JSONObject(true).fluentPut("sender", sender).fluentPut("msg", body)
                .fluentPut("addition", addition.toJSONString()));
    }

    private void mail(String owner, String title, String time, String content, boolean read) {
        mails.add(new JSONObject(true).fluentPut("owner", owner).fluentPut("id", String.valueOf(mails.size() + 1))
                .fluentPut("title", title).fluentPut("time", time).fluentPut("content", content).fluentPut("read", read));
    }

    @Override
    public Object route(String head, String[] seg, HttpExchange ex) {
        String method = ex.getRequestMethod();
        switch (head) {
            case "msgsReceiver":
                BackendServer.want(method, "GET");
                return page(BackendServer.arg(seg, 1), BackendServer.arg(seg, 2), BackendServer.query(ex));
            case "markAsRead":
                BackendServer.want(method, "POST");
                return markAsRead(BackendServer.body(ex).getJSONArray("ids"));
            case "article":
                BackendServer.want(method, "GET");
                BackendServer.Msg m = byId(BackendServer.arg(seg, 1));
                if (m == null) {
                    throw new BackendServer.Fail(404, BackendServer.err("4040007", "消息不存在"));
                }
                return new BackendServer.Reply(200, "text/html;charset=UTF-8", BackendServer.page(m.title));
            case "mailList":
                BackendServer.want(method, "GET");
                return mailList(BackendServer.session(ex).user.account);
            default:
                return null;
        }
    }

    /** The query's page (from 1) and pageSize; 400 {code, info} when they are not positive numbers. */
    static int[] paging(Map<String, String> q) {
        try {
            int page = Integer.parseInt(q.getOrDefault("page", "1"));
            int size = Integer.parseInt(q.getOrDefault("pageSize", "10"));
            if (page >= 1 && size >= 1) {
                return new int[] {page, size};
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new BackendServer.Fail(400, BackendServer.err("4000006", "分页参数错误"));
    }

    private Object page(String receiver, String apiKey, Map<String, String> q) {
        int[] paging = paging(q);
        int page = paging[0];
        int size = paging[1];
        JSONObject module = BackendServer.modules.get(apiKey);
        if (module == null) {
            throw new BackendServer.Fail(400, BackendServer.err("4000007", "消息模块不存在"));
        }
        List<BackendServer.Msg> box = new ArrayList<>();
        for (BackendServer.Msg m : BackendServer.messages) {
            if (m.receiver.equals(receiver) && m.apiKey.equals(apiKey)) {
                box.add(m);
            }
        }
        box.sort((a, b) -> b.time.compareTo(a.time));
        JSONArray content = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(box.size(), page * size); i++) {
            content.add(row(box.get(i), module));
        }
        return new JSONObject(true).fluentPut("content", content).fluentPut("totalElements", box.size())
                .fluentPut("totalPages", (box.size() + size - 1) / size).fluentPut("number", page);
    }

    private JSONObject row(BackendServer.Msg m, JSONObject module) {
        String id = String.valueOf(BackendServer.messages.indexOf(m) + 1);
        if (module.getString("moduleType").equals("SPECIAL")) {
            return new JSONObject(true).fluentPut("id", id).fluentPut("title", m.title)
                    .fluentPut("content", m.title + "：详见全文").fluentPut("name", module.getString("name"))
                    .fluentPut("pictureUrl", module.getString("icon"))
                    .fluentPut("hrefUrl", BackendServer.BASE + "/article/" + id).fluentPut("published", true)
                    .fluentPut("specialId", Integer.parseInt(module.getString("apiKey"))).fluentPut("updateTime", m.time);
        }
        JSONObject d = details.getOrDefault(m, new JSONObject().fluentPut("sender", "系统").fluentPut("msg", m.title));
        JSONObject r = new JSONObject(true).fluentPut("id", id).fluentPut("sender", d.getString("sender"))
                .fluentPut("receiver", m.receiver).fluentPut("readFlag", m.read).fluentPut("msg", d.getString("msg"))
                .fluentPut("title", m.title).fluentPut("time", m.time).fluentPut("businessModule", module.getString("name"));
        if (d.containsKey("addition")) {
            r.put("addition", d.getString("addition"));
        }
        return r;
    }

    private Object markAsRead(JSONArray ids) {
        if (ids == null || ids.isEmpty()) {
            throw new BackendServer.Fail(400, BackendServer.err("4000008", "缺少消息id"));
        }
        int marked = 0;
        for (int i = 0; i < ids.size(); i++) {
            BackendServer.Msg m = byId(ids.getString(i));
            if (m != null && !m.read) {
                m.read = true;
                marked++;
            }
        }
        return new JSONObject(true).fluentPut("code", "200").fluentPut("count", marked);
    }

    private static BackendServer.Msg byId(String id) {
        try {
            return BackendServer.messages.get(Integer.parseInt(id) - 1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Object mailList(String account) {
        JSONArray out = new JSONArray();
        for (JSONObject m : mails) {
            if (m.getString("owner").equals(account)) {
                JSONObject o = new JSONObject(true);
                o.putAll(m);
                o.remove("owner");
                out.add(o);
            }
        }
        out.sort((a, b) -> ((JSONObject) b).getString("time").compareTo(((JSONObject) a).getString("time")));
        return out;
    }
}
