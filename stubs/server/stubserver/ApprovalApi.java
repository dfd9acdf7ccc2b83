// Stand-in for the approval systems behind the approval centre (OA, MMIS, IMS, EIAP and the expense (FY) service): in-memory data, answers computed from it.
package stubserver;

/*
 * Seed (all for 20150001 张三, whose OA and EIAP password is his sign-in password sso123):
 *   OA   o1..o3: o1 counts down (signed 10 h ago), o2 is overdue (no history, started 100 h ago), o3 has a
 *        "拟同意" action that needs an @ handler. People to pick: 孙七, 周八, 吴九, and 郑十 (no Notes name).
 *        Other accounts have no OA access (400). A wrong oapass answers 400 {"code":"-1"}.
 *   MMIS m1..m12 (source mmis): applied and loan amounts, m1 5000 and 2000, mN N×1000 and N×500 (a handling keeps
 *        the amounts it carries); m1 has attachments and a handler choice; m2..m6 are batchable.
 *   IMS  i1..i3: i1 has a detail table, an attachment and a "转交" action that needs one handler.
 *   EIAP e1..e12 (types T1 报销单, T2 借款单, T3 付款单): e1 one of two executors, e2 several (all preset),
 *        e3 one executor, e4 next tasks with different executors (PC only), e5 locked, e6 has an error message;
 *        e1..e4 and e7..e9 are batchable; e8 is the last step (no next node), e9 goes to a node without executors. Tokens come from eiap_login (header "token").
 *   FY   x1..x3 (token of eiap_login): x1 two executors (picker), x2 one executor, x3 none; x1 and x3 batchable.
 * Every action marks its item handled (it leaves the lists) and adds a history entry.
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ApprovalApi implements BackendServer.Area {
    static final String OWNER = "20150001";
    static final String PASSWORD = "sso123";
    static final long HOUR = 3600 * 1000L;

    final List<JSONObject> oa = new ArrayList<>();
    final List<String[]> people = new ArrayList<>();
    final List<JSONObject> mmis = new ArrayList<>();
    final List<JSONObject> ims = new ArrayList<>();
    final List<JSONObject> eiap = new ArrayList<>();
    final List<JSONObject> fy = new ArrayList<>();
    final Map<String, String> eiapTokens = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();

    // ---------------------------------------------------------------- seed

    @Override
    public void seed() {
        oa.clear();
        people.clear();
        mmis.clear();
        ims.clear();
        eiap.clear();
        fy.clear();
        eiapTokens.clear();
        files.clear();
        long now = System.currentTimeMillis();
        people.add(new String[] {"sunqi/syvovio", "孙七", "信息技术部"});
        people.add(new String[] {"zhouba/syvovio", "周八", "人力资源部"});
        people.add(new String[] {"wujiu/syvovio", "吴九", "财务部"});
        people.add(new String[] {"", "郑十", "外聘顾问"});

        JSONObject o1 = oaDoc("o1", "关于2024年度预算编制的通知", "部门领导审批", "李四", now - 20 * HOUR, "特急A1");
        o1.getJSONArray("history").add(oaHistory("王五", "办公室", "请审阅", "拟稿", now - 30 * HOUR, now - 10 * HOUR, "否"));
        o1.getJSONArray("attachments").add(new JSONObject(true).fluentPut("name", "预算表.xls").fluentPut("url", "files/o1/budget.xls"));
        oaActions(o1, "同意", "不同意");
        JSONObject o2 = oaDoc("o2", "关于办公楼维修的请示", "部门领导审批", "王五", now - 100 * HOUR, "普件");
        oaActions(o2, "同意", "不同意");
        JSONObject o3 = oaDoc("o3", "关于采购服务器的请示", "处室审核", "赵六", now - 2 * HOUR, "急件");
        oaActions(o3, "同意", "拟同意");
        oa.add(o1);
        oa.add(o2);
        oa.add(o3);

        for (int i = 1; i <= 12; i++) {
            JSONObject m = new JSONObject(true);
            m.put("id", "m" + i);
            m.put("source", "mmis");
            m.put("title", i == 1 ? "差旅费报销-北京出差" : "物资领用申请" + i);
            m.put("time", String.format("2024-01-%02d 09:%02d", i + 1, i));
            m.put("activitiname", "部门经理审批");
            m.put("urgencylevel", i % 3);
            m.put("processNum", i == 1 ? 1 : 0);
            m.put("batchable", i >= 2 && i <= 6);
            m.put("nextaction", "部门经理审批");
            m.put("taskId", "mt" + i);
            m.put("standBy1", "");
            m.put("summary", new JSONObject(true).fluentPut("申请人", "王五").fluentPut("事由", m.getString("title")));
            m.put("content", new JSONObject(true).fluentPut("申请日期", m.getString("time")));
            m.put("other", new JSONObject(true).fluentPut("ApplyAmount", i == 1 ? "5000" : String.valueOf(i * 1000))
                    .fluentPut("LoanAmount", i == 1 ? "2000" : String.valueOf(i * 500)));
            JSONArray attach = new JSONArray();
            if (i == 1) {
                attach.add(new JSONObject(true).fluentPut("name", "发票.pdf").fluentPut("ext", "pdf")
                        .fluentPut("path", BackendServer.BASE + "/approval_files/m1-invoice"));
                attach.add(new JSONObject(true).fluentPut("name", "行程单").fluentPut("ext", "web")
                        .fluentPut("path", BackendServer.BASE + "/approval_page/m1-trip"));
                files.put("m1-invoice", "发票 1200.00".getBytes(StandardCharsets.UTF_8));
            }
            m.put("attach", attach);
            m.put("actions", JSON.parseArray("[{\"actionName\":\"同意\",\"actionValue\":\"1\"},{\"actionName\":\"不同意\",\"actionValue\":\"0\"}]"));
            m.put("next", new JSONObject(true)
                    .fluentPut("1", next(i == 1, false, "20150002", "孙七", "20150004", "吴九"))
                    .fluentPut("0", next(false, true)));
            m.put("history", new JSONArray());
            m.getJSONArray("history").add(history("王五", "提交申请", "请审批", "2024-01-01 08:00"));
            m.put("owner", OWNER);
            mmis.add(m);
        }

        for (int i = 1; i <= 3; i++) {
            JSONObject t = new JSONObject(true);
            t.put("executionId", "ex" + i);
            t.put("taskId", "it" + i);
            t.put("startDate", String.format("2024-02-%02d", i));
            t.put("subject", i == 1 ? "采购合同审批-服务器" : "IMS流程" + i);
            t.put("time", t.getString("startDate") + " 10:00");
            t.put("activitiname", "合同审核");
            t.put("urgencylevel", 1);
            t.put("summary", new JSONObject(true).fluentPut("申请部门", "信息技术部"));
            t.put("content", new JSONObject(true).fluentPut("合同金额", "80000"));
            t.put("detail", new JSONObject(true).fluentPut("明细", "品名|数量|单价#服务器|2|40000").toJSONString());
            JSONArray attachment = new JSONArray();
            if (i == 1) {
                attachment.add(new JSONObject(true).fluentPut("name", "合同.docx").fluentPut("fileId", "f-it1"));
                files.put("f-it1", "合同正文".getBytes(StandardCharsets.UTF_8));
            }
            t.put("attachment", attachment);
            t.put("actions", JSON.parseArray("[{\"actionName\":\"同意\",\"actionValue\":\"1\"},{\"actionName\":\"不同意\",\"actionValue\":\"0\"},"
                    + "{\"actionName\":\"转交\",\"actionValue\":\"2\"}]"));
            t.put("next", new JSONObject(true).fluentPut("1", next(false, true)).fluentPut("0", next(false, true))
                    .fluentPut("2", next(true, true, "20150002", "孙七", "20150003", "周八", "20150004", "吴九", "20150005", "郑十")));
            t.put("history", new JSONArray());
            t.getJSONArray("history").add(history("王五", "发起", "请审核", "2024-02-01 09:00"));
            t.put("owner", OWNER);
            ims.add(t);
        }

        String[][] types = {{"T1", "报销单"}, {"T2", "借款单"}, {"T3", "付款单"}};
        for (int i = 1; i <= 12; i++) {
            String[] type = types[(i - 1) % 3];
            JSONObject e = new JSONObject(true);
            e.put("Id", "e" + i);
            e.put("EntityTypeId", type[0]);
            e.put("EntityTypeName", type[1]);
            e.put("EntityId", "ent" + i);
            e.put("FlowName", type[1] + "流程");
            e.put("NodeName", "部门经理审批");
            e.put("WorkCaption", "【" + type[1] + (i == 1 ? "-差旅" : "") + "】王五 第" + i + "号单据");
            e.put("OrganizationName", "信息技术部");
            e.put("AmountNote", "金额：￥" + (1000 + i * 100) + ".00");
            e.put("CreateTime", String.format("2024-03-%02dT09:%02d:00", i, i));
            e.put("EntityDisplyUrl", BackendServer.BASE + "/eiap_page/e" + i);
            e.put("IsCanExecute", i != 5);
            e.put("ErrorMessage", i == 6 ? "预算不足" : null);
            e.put("Tasks", JSON.parseArray("[{\"TaskId\":\"t-e" + i + "\",\"TaskName\":\"部门经理审批\",\"TaskType\":1}]"));
            JSONArray executors = new JSONArray();
            if (i == 1 || i == 2 || i == 4 || i == 7 || i >= 10) {
                executors.add(executor("20150004", "吴九", "财务部"));
                executors.add(executor("20150005", "郑十", "财务部"));
            } else if (i == 3) {
                executors.add(executor("20150004", "吴九", "财务部"));
            }
            JSONArray nextTasks = JSONArray.parseArray(i == 4 ? "[{\"Key\":\"k-e4a\"},{\"Key\":\"k-e4b\"}]" : "[{\"Key\":\"k-e" + i + "\"}]");
            e.put("agree", new JSONObject(true).fluentPut("NeedSelectUser", !executors.isEmpty()).fluentPut("NextNodeName", i == 8 ? null : i == 9 ? "归档" : "财务审核")
                    .fluentPut("IsMultiSelect", i == 2).fluentPut("DefaultSelectAll", i == 2).fluentPut("HasSameExecutor", i != 4)
                    .fluentPut("Tasks", nextTasks).fluentPut("Executors", executors).fluentPut("Status", "0"));
            e.put("batchable", i <= 4 || (i >= 7 && i <= 9));
            e.put("flowId", "flow-" + type[0]);
            e.put("Histories", new JSONArray());
            e.getJSONArray("Histories").add(new JSONObject(true).fluentPut("ExecutorName", "王五").fluentPut("TaskName", "提交")
                    .fluentPut("Note", "请审批").fluentPut("ExecuteTime", "2024-03-01 09:00").fluentPut("ElapsedTime", "1小时"));
            e.put("owner", OWNER);
            eiap.add(e);
        }

        fy.add(fyItem("x1", "差旅费报销单", "北京出差差旅费", 1200.5, true, true, 2));
        fy.add(fyItem("x2", "招待费报销单", "客户接待", 800.0, true, false, 1));
        fy.add(fyItem("x3", "办公费报销单", "办公用品采购", 300.0, false, true, 0));
    }

    JSONObject oaDoc(String id, String title, String step, String writer, long start, String bljg) {
        JSONObject d = new JSONObject(true);
        d.put("id", id);
        d.put("owner", OWNER);
        d.put("title", title);
        d.put("step", step);
        d.put("preHandler", writer);
        d.put("start", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(start)));
        d.put("deadline", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(start + 72 * HOUR)));
        d.put("company", "集团公司");
        d.put("writer", writer);
        d.put("gwly", "上级来文");
        d.put("bljg", bljg);
        d.put("body", "files/" + id + "/body.doc");
        d.put("attachments", new JSONArray());
        d.put("history", new JSONArray());
        d.put("actions", new JSONArray());
        files.put("files/" + id + "/body.doc", (title + " 正文").getBytes(StandardCharsets.UTF_8));
        files.put("files/" + id + "/budget.xls", "预算,金额".getBytes(StandardCharsets.UTF_8));
        return d;
    }

    static JSONObject oaHistory(String name, String dept, String content, String label, long arrive, long sign, String overtime) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return new JSONObject(true).fluentPut("uName", name).fluentPut("signTime", f.format(new Date(sign)))
                .fluentPut("department", dept).fluentPut("content", content).fluentPut("isOvertime", overtime)
                .fluentPut("label", label).fluentPut("arriveTime", f.format(new Date(arrive)));
    }

    /** Actions whose URL carries fSelectPerson1 pick their next person on the OA side; the others need an @ handler. */
    static void oaActions(JSONObject d, String... names) {
        for (int i = 0; i < names.length; i++) {
            d.getJSONArray("actions").add(new JSONObject(true).fluentPut("name", names[i]).fluentPut("url",
                    "oa/handle/" + d.getString("id") + "/" + (i + 1) + (names[i].equals("拟同意") ? "" : "?fSelectPerson1")));
        }
    }

    static JSONObject next(boolean needSelect, boolean single, String... idsAndNames) {
        JSONArray persons = new JSONArray();
        for (int i = 0; i + 1 < idsAndNames.length; i += 2) {
            persons.add(new JSONObject(true).fluentPut("userId", idsAndNames[i]).fluentPut("name", idsAndNames[i + 1]));
        }
        return new JSONObject(true).fluentPut("handPerson", persons).fluentPut("needSelect", needSelect)
                .fluentPut("singleSelection", single);
    }

    static JSONObject history(String person, String step, String suggestion, String date) {
        return new JSONObject(true).fluentPut("handlePerson", person).fluentPut("activitiname", step)
                .fluentPut("suggestion", suggestion).fluentPut("date", date);
    }

    static JSONObject executor(String userId, String name, String org) {
        return new JSONObject(true).fluentPut("$id", "x" + userId).fluentPut("TaskId", null).fluentPut("Executor",
                new JSONObject(true).fluentPut("$id", "u" + userId).fluentPut("UserId", userId).fluentPut("UserName", name)
                        .fluentPut("OrganizationName", org));
    }

    JSONObject fyItem(String id, String type, String caption, double amount, boolean canApprove, boolean canBatch, int executors) {
        JSONObject x = new JSONObject(true);
        x.put("TaskId", "task-" + id);
        x.put("BusinessEntityId", "be-" + id);
        x.put("InstanceId", "in-" + id);
        x.put("DisplayNumber", "BX2024" + id.substring(1));
        x.put("ExpenseTypeName", type);
        x.put("Caption", caption);
        x.put("FlowInitiator", "王五");
        x.put("Amount", amount);
        x.put("ArriveTime", "2024-04-0" + id.substring(1));
        x.put("IsApproveNode", true);
        x.put("CanApprove", canApprove);
        x.put("CanBatchApprove", canBatch);
        x.put("ItemBriefInfo", JSON.parseArray("[{\"ConsumerName\":\"王五\",\"ItemDetialInfos\":[{\"Amount\":" + (amount - 100)
                + "},{\"Amount\":100}]}]"));
        JSONArray ex = new JSONArray();
        if (executors > 0) {
            ex.add(executor("20150004", "吴九", "财务部"));
        }
        if (executors > 1) {
            ex.add(executor("20150005", "郑十", "财务部"));
        }
        x.put("Executors", ex);
        x.put("Attachments", JSON.parseArray("[{\"FileName\":\"票据.pdf\",\"Id\":\"fa-" + id + "\"}]"));
        files.put("fa-" + id, ("票据 " + id).getBytes(StandardCharsets.UTF_8));
        x.put("Histories", JSON.parseArray("[{\"ExecutorName\":\"王五\",\"TaskName\":\"提交\",\"Note\":\"请审批\","
                + "\"ExecuteTime\":\"2024-04-01 09:00:00\"}]"));
        x.put("owner", OWNER);
        return x;
    }

    // ---------------------------------------------------------------- dispatch

    @Override
    public Object route(String head, String[] seg, HttpExchange ex) {
        String method = ex.getRequestMethod();
        switch (head) {
            case "oa_list":
                BackendServer.want(method, "GET");
                return oaList(BackendServer.query(ex));
            case "oa_detail":
                BackendServer.want(method, "GET");
                return oaDetail(BackendServer.query(ex));
            case "oa_detailFiledownload":
                BackendServer.want(method, "GET");
                return oaFile(BackendServer.query(ex), "oaUrl");
            case "oa_fileDownload":
                BackendServer.want(method, "GET");
                return oaFile(BackendServer.query(ex), "fileUrl");
            case "oa_handTask":
                BackendServer.want(method, "POST");
                return oaHandle(form(ex), null);
            case "oa_ntyHandleCommit":
                BackendServer.want(method, "POST");
                return oaHandle(form(ex), BackendServer.query(ex));
            case "oa_searchNextHandlePerson":
                BackendServer.want(method, "GET");
                return oaSearch(BackendServer.query(ex));
            case "other_list":
                BackendServer.want(method, "POST");
                return otherList(form(ex));
            case "other_summaryAndAttach":
                BackendServer.want(method, "POST");
                return otherDetail(ex.getRequestHeaders().getFirst("userId"), form(ex).get("id"));
            case "other_allTaskHistory":
                BackendServer.want(method, "POST");
                return otherHistory(form(ex).get("id"));
            case "other_notifyPerson":
                BackendServer.want(method, "POST");
                return otherNotify(form(ex));
            case "other_handTaskBatch":
                BackendServer.want(method, "POST");
                return otherBatch(form(ex));
            case "approval_files":
            case "new_http_ims_filedownload":
                BackendServer.want(method, "GET");
                return file(head.equals("approval_files") ? BackendServer.arg(seg, 1) : BackendServer.query(ex).get("fileId"));
            case "approval_page":
            case "eiap_page":
                return page(method, BackendServer.arg(seg, 1));
            case "ims_list":
                BackendServer.want(method, "GET");
                return imsList(BackendServer.query(ex));
            case "ims_detail":
            case "ims_getIMSSPHistory":
            case "ims_getNextHandlePerson":
            case "ims_handleIMS":
                BackendServer.want(method, "GET");
                return imsTask(head, BackendServer.query(ex));
            case "eiap_login":
                BackendServer.want(method, "POST");
                return eiapLogin(BackendServer.body(ex));
            default:
                if (head.startsWith("eiap_")) {
                    return eiapCall(head, method, eiapUser(ex), ex);
                }
                if (FY.contains("," + head + ",")) {
                    BackendServer.want(method, "POST");
                    return fyCall(head, eiapUser(ex), ex);
                }
                return null;
        }
    }

    static final String FY = ",getTodoListUrl,getAttachList,getApproveStatus,downloadAttach,getNextExecutorsUrl,approveUrl,batchApproveUrl,";

    /** The x-www-form-urlencoded body. */
    static Map<String, String> form(HttpExchange ex) {
        Map<String, String> f = new HashMap<>();
        for (String p : new String(BackendServer.readBody(ex), StandardCharsets.UTF_8).split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    Object file(String name) {
        byte[] b = name == null ? null : files.get(name);
        if (b == null) {
            throw new BackendServer.Fail(404, BackendServer.err("4040006", "文件不存在"));
        }
        return new BackendServer.Reply(200, "application/octet-stream", b);
    }

    /** A document's page (EIAP detail, MMIS web attachment); HEAD answers the status alone. */
    Object page(String method, String id) {
        boolean known = id.equals("m1-trip") || find(eiap, "Id", id) != null;
        if (!known) {
            throw new BackendServer.Fail(404, BackendServer.err("4040007", "页面不存在"));
        }
        return new BackendServer.Reply(200, "text/html;charset=UTF-8",
                method.equals("HEAD") ? new byte[0] : BackendServer.page("单据 " + id));
    }

    static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) {
            if (value != null && value.equals(o.getString(key))) {
                return o;
            }
        }
        return null;
    }

    static String userName(String account) {
        for (BackendServer.User u : BackendServer.users) {
            if (u.account.equals(account)) {
                return u.name;
            }
        }
        return account;
    }

    // ---------------------------------------------------------------- OA (XML)

    static String x(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static BackendServer.Reply xml(StringBuilder body) {
        return new BackendServer.Reply(200, "text/xml;charset=UTF-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + body + "</root>").getBytes(StandardCharsets.UTF_8));
    }

    void oaAccess(String account) {
        if (!OWNER.equals(account)) {
            throw new BackendServer.Fail(400, BackendServer.err("4000801", "您没有访问oa系统权限，请联系sso及oa系统相关人员！"));
        }
    }

    List<JSONObject> oaPending(String account) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : oa) {
            if (d.getString("owner").equals(account) && !d.getBooleanValue("done")) {
                out.add(d);
            }
        }
        return out;
    }

    Object oaList(Map<String, String> q) {
        String account = q.get("ssoAccount");
        oaAccess(account);
        if (!PASSWORD.equals(q.get("oapass"))) {
            throw new BackendServer.Fail(400, new JSONObject(true).fluentPut("code", "-1").fluentPut("info", "OA密码错误"));
        }
        List<JSONObject> pending = oaPending(account);
        int start = Math.max(1, Integer.parseInt(q.getOrDefault("start", "1")));
        StringBuilder items = new StringBuilder();
        int size = 0;
        for (int i = start - 1; i < pending.size() && size < 29; i++, size++) {
            JSONObject d = pending.get(i);
            items.append("<item><name>").append(x(d.getString("title"))).append("</name><dqsj>").append(d.getString("deadline"))
                    .append("</dqsj><buzhou>").append(x(d.getString("step"))).append("</buzhou><sybclr>").append(x(d.getString("preHandler")))
                    .append("</sybclr><ljurl>/oa/doc/").append(d.getString("id")).append("</ljurl></item>");
        }
        return xml(new StringBuilder("<pageinfo><count>" + pending.size() + "</count></pageinfo><list size=\"" + size + "\">")
                .append(items).append("</list>"));
    }

    JSONObject oaDoc(String account, String detailUrl) {
        oaAccess(account);
        for (JSONObject d : oaPending(account)) {
            if (("/oa/doc/" + d.getString("id")).equals(detailUrl)) {
                return d;
            }
        }
        throw new BackendServer.Fail(404, BackendServer.err("4040801", "公文不存在或已处理"));
    }

    Object oaDetail(Map<String, String> q) {
        JSONObject d = oaDoc(q.get("ssoAccount"), q.get("detailUrl"));
        StringBuilder s = new StringBuilder("<baseinfo>");
        for (String[] f : new String[][] {{"title", "title"}, {"setpStartTime", "start"}, {"company", "company"},
                {"writer", "writer"}, {"gwly", "gwly"}, {"bljg", "bljg"}}) {
            s.append('<').append(f[0]).append('>').append(x(d.getString(f[1]))).append("</").append(f[0]).append('>');
        }
        s.append("<summary></summary></baseinfo><content><content>").append(d.getString("body")).append("</content></content>");
        JSONArray att = d.getJSONArray("attachments");
        s.append("<attachments size=\"").append(att.size()).append("\">");
        for (int i = 0; i < att.size(); i++) {
            s.append("<attachment><name>").append(x(att.getJSONObject(i).getString("name"))).append("</name><url>")
                    .append(att.getJSONObject(i).getString("url")).append("</url></attachment>");
        }
        s.append("</attachments><historylist>");
        for (Object o : d.getJSONArray("history")) {
            s.append("<history>");
            for (Map.Entry<String, Object> e : ((JSONObject) o).entrySet()) {
                s.append('<').append(e.getKey()).append('>').append(x(String.valueOf(e.getValue()))).append("</").append(e.getKey()).append('>');
            }
            s.append("</history>");
        }
        s.append("</historylist><action>");
        JSONArray actions = d.getJSONArray("actions");
        for (int i = 0; i < actions.size(); i++) {
            s.append("<name>").append(x(actions.getJSONObject(i).getString("name"))).append("</name>");
        }
        for (int i = 0; i < actions.size(); i++) {
            s.append("<url>").append(x(actions.getJSONObject(i).getString("url"))).append("</url>");
        }
        return xml(s.append("</action>"));
    }

    Object oaFile(Map<String, String> q, String key) {
        oaAccess(q.get("ssoAccount"));
        String path = q.get(key);
        for (JSONObject d : oaPending(q.get("ssoAccount"))) {
            boolean mine = path != null && (path.equals(d.getString("body")) || d.getJSONArray("attachments").toString().contains("\"" + path + "\""));
            if (mine && files.containsKey(path)) {
                return BackendServer.attachment("application/octet-stream", path.substring(path.lastIndexOf('/') + 1), files.get(path));
            }
        }
        throw new BackendServer.Fail(404, BackendServer.err("4040006", "文件不存在"));
    }

    /** oa_handTask, or oa_ntyHandleCommit when q (notesname, name) is given. */
    Object oaHandle(Map<String, String> f, Map<String, String> q) {
        String account = f.get("ssoAccount");
        oaAccess(account);
        String url = String.valueOf(f.get("targetUrl"));
        String[] parts = url.split("\\?")[0].split("/");
        JSONObject d = parts.length == 4 && parts[1].equals("handle") ? oaDoc(account, "/oa/doc/" + parts[2]) : null;
        JSONObject action = null;
        if (d != null) {
            for (Object o : d.getJSONArray("actions")) {
                if (((JSONObject) o).getString("url").equals(url)) {
                    action = (JSONObject) o;
                }
            }
        }
        String suggest = f.getOrDefault("suggest", "");
        String error = action == null ? "处理链接无效" : q != null && (url.contains("fSelectPerson1") || BackendServer.isEmpty(q.get("notesname")))
                ? "请选择处理人" : suggest.isEmpty() && !url.endsWith("/1?fSelectPerson1") ? "请填写意见" : null;
        if (error != null) {
            return xml(new StringBuilder("<base_info><error>" + x(error) + "</error></base_info>"));
        }
        d.put("done", true);
        String label = action.getString("name") + (q == null ? "" : " @" + q.get("name"));
        d.getJSONArray("history").add(oaHistory(userName(account), "信息技术部", suggest, label, System.currentTimeMillis(),
                System.currentTimeMillis(), "否"));
        return xml(new StringBuilder("<base_info><success>" + x(q == null ? "处理成功" : "已提交给" + q.get("name")) + "</success></base_info>"));
    }

    Object oaSearch(Map<String, String> q) {
        oaAccess(q.get("ssoAccount"));
        String key = q.getOrDefault("searchParam", "").trim();
        if (key.isEmpty()) {
            throw new BackendServer.Fail(400, BackendServer.err("4000802", "请输入搜索条件"));
        }
        StringBuilder s = new StringBuilder();
        int n = 0;
        for (String[] p : people) {
            if (p[1].contains(key) || p[0].contains(key) || p[2].contains(key)) {
                n++;
                s.append("<people><notesname>").append(x(p[0])).append("</notesname><name>").append(x(p[1]))
                        .append("</name><departmentname>").append(x(p[2])).append("</departmentname></people>");
            }
        }
        return xml(new StringBuilder("<list size=\"" + n + "\">").append(s).append("</list>"));
    }

    // ---------------------------------------------------------------- MMIS (other_*)

    Object otherList(Map<String, String> f) {
        List<JSONObject> pending = new ArrayList<>();
        for (JSONObject m : mmis) {
            if (m.getString("owner").equals(f.get("userid")) && m.getString("source").equals(f.get("source")) && !m.getBooleanValue("done")) {
                pending.add(m);
            }
        }
        int size = Integer.parseInt(f.getOrDefault("pageSize", "10"));
        int from = (Integer.parseInt(f.getOrDefault("pageNumber", "1")) - 1) * size;
        JSONArray result = new JSONArray();
        for (int i = Math.max(0, from); i < pending.size() && i < from + size; i++) {
            JSONObject m = pending.get(i);
            JSONObject r = new JSONObject(true);
            for (String k : new String[] {"id", "source", "title", "time", "urgencylevel", "processNum", "batchable", "nextaction",
                    "taskId", "standBy1"}) {
                r.put(k, m.get(k));
            }
            result.add(r);
        }
        return new JSONObject(true).fluentPut("totalCounts", pending.size()).fluentPut("result", result);
    }

    JSONObject pendingMmis(String id) {
        JSONObject m = find(mmis, "id", id);
        return m == null || m.getBooleanValue("done") ? null : m;
    }

    Object otherDetail(String userId, String id) {
        JSONObject m = pendingMmis(id);
        if (m == null || !m.getString("owner").equals(userId)) {
            return new JSONObject(true).fluentPut("success", false).fluentPut("msg", "该任务已被处理或不存在");
        }
        JSONObject task = new JSONObject(true);
        for (String k : new String[] {"time", "activitiname", "source", "processNum", "title", "urgencylevel"}) {
            task.put(k, m.get(k));
        }
        task.put("nextaction", m.getJSONArray("actions"));
        return new JSONObject(true).fluentPut("success", true).fluentPut("msg", "").fluentPut("task", task)
                .fluentPut("summary", m.get("summary")).fluentPut("content", m.get("content")).fluentPut("other", m.get("other"))
                .fluentPut("attach", m.get("attach"));
    }

    Object otherHistory(String id) {
        JSONObject m = find(mmis, "id", id);
        if (m == null) {
            return new JSONObject(true).fluentPut("success", "false").fluentPut("result", "[]");
        }
        return new JSONObject(true).fluentPut("success", "true").fluentPut("result", m.getJSONArray("history").toJSONString());
    }

    /** The next handlers of one action, or, with a suggestion, the handling itself. */
    Object otherNotify(Map<String, String> f) {
        JSONObject m = pendingMmis(f.get("id"));
        JSONObject next = m == null ? null : m.getJSONObject("next").getJSONObject(String.valueOf(f.get("actionValue")));
        if (next == null) {
            return new JSONObject(true).fluentPut("success", false).fluentPut("msg", "任务不存在或已处理");
        }
        if (!f.containsKey("suggestion")) {
            return new JSONObject(true).fluentPut("success", true).fluentPut("msg", "").fluentPut("result", new JSONArray(List.of(next)));
        }
        String handler = f.getOrDefault("nextHandleUserId", "");
        String error = next.getBooleanValue("needSelect") && handler.isEmpty() ? "请选择处理人" : null;
        if (error == null && !handler.isEmpty()) {
            for (String h : handler.split(",")) {
                if (!next.getJSONArray("handPerson").toJSONString().contains("\"" + h + "\"")) {
                    error = "处理人无效";
                }
            }
        }
        if (error == null && m.get("other") instanceof JSONObject) {
            JSONObject other = JSON.parseObject(f.getOrDefault("other", "{}"));
            if (other.getDoubleValue("ApplyAmount") > m.getJSONObject("other").getDoubleValue("ApplyAmount")) {
                error = "申请审批金额超出";
            }
            m.getJSONObject("other").put("Approved", other);
        }
        if (error != null) {
            return new JSONObject(true).fluentPut("success", false).fluentPut("msg", error);
        }
        m.put("done", true);
        m.getJSONArray("history").add(history(userName(m.getString("owner")), m.getString("activitiname"), f.get("suggestion"),
                BackendServer.now()));
        return new JSONObject(true).fluentPut("success", true).fluentPut("msg", "处理成功");
    }

    Object otherBatch(Map<String, String> f) {
        List<JSONObject> picked = new ArrayList<>();
        for (String id : String.valueOf(f.get("ids")).split(",")) {
            JSONObject m = pendingMmis(id);
            JSONObject t = find(ims, "taskId", id);
            if (m == null && t != null && !t.getBooleanValue("done")) {
                m = t; // an IMS task (the IMS batch screen posts here too)
            } else if (m == null || !m.getBooleanValue("batchable")) {
                return new JSONObject(true).fluentPut("success", false).fluentPut("msg", "单据" + id + "不能批量处理");
            }
            picked.add(m);
        }
        String action = "1".equals(f.get("actionValue")) ? "同意" : "不同意";
        for (JSONObject m : picked) {
            m.put("done", true);
            m.getJSONArray("history").add(history(userName(m.getString("owner")), m.getString("activitiname"), "批量" + action,
                    BackendServer.now()));
        }
        return new JSONObject(true).fluentPut("success", true).fluentPut("msg", "已" + action + picked.size() + "项");
    }

    // ---------------------------------------------------------------- IMS

    Object imsList(Map<String, String> q) {
        if (!OWNER.equals(q.get("username"))) {
            return new JSONObject(true).fluentPut("success", false).fluentPut("msg", "您没有ims系统操作权限!");
        }
        List<JSONObject> pending = new ArrayList<>();
        for (JSONObject t : ims) {
            if (!t.getBooleanValue("done")) {
                pending.add(t);
            }
        }
        int start = Integer.parseInt(q.getOrDefault("start", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
        JSONArray result = new JSONArray();
        for (int i = start; i < pending.size() && i < start + limit; i++) {
            JSONObject t = pending.get(i);
            result.add(new JSONObject(true).fluentPut("executionId", t.get("executionId")).fluentPut("startDate", t.get("startDate"))
                    .fluentPut("taskId", t.get("taskId")).fluentPut("subject", t.get("subject")));
        }
        return new JSONObject(true).fluentPut("success", true).fluentPut("msg", "").fluentPut("totalCounts", pending.size())
                .fluentPut("result", result);
    }

    Object imsTask(String head, Map<String, String> q) {
        JSONObject t = find(ims, "taskId", q.get("taskId"));
        if (t == null || !t.getString("executionId").equals(q.get("executionId")) || t.getBooleanValue("done")) {
            return new JSONObject(true).fluentPut("success", false).fluentPut("msg", "该任务已被处理或不存在");
        }
        JSONObject ok = new JSONObject(true).fluentPut("success", true).fluentPut("msg", "");
        switch (head) {
            case "ims_detail": {
                JSONObject r = new JSONObject(true);
                for (String k : new String[] {"time", "activitiname", "urgencylevel", "summary", "content", "detail", "attachment"}) {
                    r.put(k, t.get(k));
                }
                r.put("title", t.get("subject"));
                r.put("nextactionList", new JSONObject().fluentPut("nextaction", t.get("actions")));
                return ok.fluentPut("result", r.toJSONString());
            }
            case "ims_getIMSSPHistory":
                return ok.fluentPut("result", t.getJSONArray("history").toJSONString());
            case "ims_getNextHandlePerson": {
                JSONObject next = t.getJSONObject("next").getJSONObject(String.valueOf(q.get("actionValue")));
                return next == null ? ok.fluentPut("success", false).fluentPut("msg", "无效的处理动作") : ok.fluentPut("result", next);
            }
            default: {
                JSONObject next = t.getJSONObject("next").getJSONObject(String.valueOf(q.get("actionValue")));
                String handler = q.getOrDefault("nextHandleUserId", "");
                if (next == null || next.getBooleanValue("needSelect") && handler.isEmpty()
                        || !handler.isEmpty() && !next.getJSONArray("handPerson").toJSONString().contains("\"" + handler + "\"")) {
                    return ok.fluentPut("success", false).fluentPut("msg", "处理人无效");
                }
                t.put("done", true);
                t.getJSONArray("history").add(history(userName(q.get("userId")), t.getString("activitiname"), q.get("suggestion"),
                        BackendServer.now()));
                return ok;
            }
        }
    }

    // ---------------------------------------------------------------- EIAP (JSON, header token)

    Object eiapLogin(JSONObject b) {
        String name = b.getString("LogonName");
        if (!OWNER.equals(name)) {
            return new JSONObject(true).fluentPut("LogonName", name).fluentPut("UserName", null);
        }
        if (!PASSWORD.equals(b.getString("Password"))) {
            throw new BackendServer.Fail(401, new JSONObject().fluentPut("Message", "用户名或密码错误"));
        }
        String token = BackendServer.random(16);
        eiapTokens.put(token, name);
        return BackendServer.json(200, new JSONObject(true).fluentPut("LogonName", name).fluentPut("UserName", userName(name)))
                .header("token", token);
    }

    String eiapUser(HttpExchange ex) {
        String user = eiapTokens.get(String.valueOf(ex.getRequestHeaders().getFirst("token")));
        if (user == null) {
            throw new BackendServer.Fail(401, new JSONObject().fluentPut("Message", "登录已失效，请重新登录"));
        }
        return user;
    }

    List<JSONObject> eiapPending(String user, String type, String key, boolean batchOnly) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : eiap) {
            if (e.getString("owner").equals(user) && !e.getBooleanValue("done") && (BackendServer.isEmpty(type) || type.equals(e.getString("EntityTypeId")))
                    && (BackendServer.isEmpty(key) || e.getString("WorkCaption").contains(key)) && (!batchOnly || e.getBooleanValue("batchable"))) {
                out.add(e);
            }
        }
        return out;
    }

    static JSONObject todo(JSONObject e) {
        JSONObject t = new JSONObject(true);
        for (String k : new String[] {"Id", "EntityTypeId", "EntityTypeName", "EntityId", "FlowName", "NodeName", "WorkCaption",
                "OrganizationName", "AmountNote", "CreateTime", "EntityDisplyUrl", "IsCanExecute", "ErrorMessage", "Tasks"}) {
            t.put(k, e.get(k));
        }
        return t;
    }

    static JSONObject workItem(JSONObject e) {
        JSONObject t = todo(e);
        t.put("TaskId", e.getJSONArray("Tasks").getJSONObject(0).getString("TaskId"));
        t.put("TaskName", e.getJSONArray("Tasks").getJSONObject(0).getString("TaskName"));
        return new JSONObject(true).fluentPut("ToDoWork", t).fluentPut("NextNodeInfo", JSON.parseObject(e.getString("agree")));
    }

    JSONObject eiapByTask(String user, String taskId) {
        for (JSONObject e : eiapPending(user, null, null, false)) {
            if (e.getJSONArray("Tasks").getJSONObject(0).getString("TaskId").equals(taskId)) {
                return e;
            }
        }
        return null;
    }

    /** The next step of an action: "1" agree (next node and its executors), "2" disagree (back to the starter). */
    static JSONObject nextStep(JSONObject e, String action) {
        if ("1".equals(action)) {
            return JSON.parseObject(e.getString("agree"));
        }
        return new JSONObject(true).fluentPut("NeedSelectUser", false).fluentPut("NextNodeName", "退回发起人")
                .fluentPut("IsMultiSelect", false).fluentPut("DefaultSelectAll", false).fluentPut("HasSameExecutor", true)
                .fluentPut("Tasks", new JSONArray()).fluentPut("Executors", new JSONArray());
    }

    /** Null when the executors suit the step, else why not. */
    static String checkExecutors(JSONObject step, JSONArray chosen) {
        if (step.getBooleanValue("NeedSelectUser") && (chosen == null || chosen.isEmpty())) {
            return "请选择下一步执行人！";
        }
        for (int i = 0; chosen != null && i < chosen.size(); i++) {
            String id = chosen.getJSONObject(i).getJSONObject("Executor").getString("UserId");
            if (!step.getJSONArray("Executors").toJSONString().contains("\"UserId\":\"" + id + "\"")) {
                return "执行人无效！";
            }
        }
        return null;
    }

    void execute(JSONObject e, String user, String action, String note) {
        e.put("done", true);
        e.getJSONArray("Histories").add(new JSONObject(true).fluentPut("ExecutorName", userName(user))
                .fluentPut("TaskName", e.getString("NodeName")).fluentPut("Note", note)
                .fluentPut("ExecuteTime", BackendServer.now()).fluentPut("ElapsedTime", "0小时").fluentPut("Action", action));
    }

    static JSONObject result(boolean ok, String message) {
        return new JSONObject(true).fluentPut("Message", message).fluentPut("IsSuccessful", ok);
    }

    Object eiapCall(String head, String method, String user, HttpExchange ex) {
        Map<String, String> q = BackendServer.query(ex);
        switch (head) {
            case "eiap_GetToDoWorkByCurrentUser":
            case "eiap_GetBatchWorkItemsByCurrentUser": {
                BackendServer.want(method, "POST");
                JSONObject b = BackendServer.body(ex);
                boolean batch = head.contains("Batch");
                List<JSONObject> pending = eiapPending(user, b.getString("EntityTypeId"), b.getString("KeyValue"), batch);
                int rows = Math.max(1, b.getIntValue("RowCount"));
                int from = (Math.max(1, b.getIntValue("StartPage")) - 1) * rows;
                JSONArray out = new JSONArray();
                for (int i = from; i < pending.size() && i < from + rows; i++) {
                    out.add(batch ? workItem(pending.get(i)) : todo(pending.get(i)));
                }
                return batch ? new JSONObject().fluentPut("WorkItems", out) : new JSONObject(true).fluentPut("ToDoWorks", out)
                        .fluentPut("PagedInfo", new JSONObject().fluentPut("TotalRowCount", pending.size()));
            }
            case "eiap_getType": {
                BackendServer.want(method, "GET");
                Map<String, JSONObject> types = new LinkedHashMap<>();
                for (JSONObject e : eiapPending(user, null, null, false)) {
                    JSONObject t = types.computeIfAbsent(e.getString("EntityTypeId"), k -> new JSONObject(true)
                            .fluentPut("$id", String.valueOf(types.size() + 1)).fluentPut("BusinessEntityTypeId", k)
                            .fluentPut("BusinessEntityTypeName", e.getString("EntityTypeName")).fluentPut("WorkCount", 0));
                    t.put("WorkCount", t.getIntValue("WorkCount") + 1);
                }
                return new JSONArray(new ArrayList<>(types.values()));
            }
            case "eiap_getHistories": {
                BackendServer.want(method, "GET");
                for (JSONObject e : eiap) {
                    if (e.getString("owner").equals(user) && e.getJSONArray("Tasks").getJSONObject(0).getString("TaskId").equals(q.get("taskId"))) {
                        return new JSONObject().fluentPut("Histories", e.getJSONArray("Histories"));
                    }
                }
                throw new BackendServer.Fail(404, new JSONObject().fluentPut("Message", "任务不存在"));
            }
            case "eiap_getNextStepInfo": {
                BackendServer.want(method, "POST");
                JSONObject b = BackendServer.body(ex);
                JSONObject e = eiapByTask(user, b.getString("TaskId"));
                if (e == null) {
                    throw new BackendServer.Fail(400, new JSONObject().fluentPut("Message", "任务不存在或已处理"));
                }
                return nextStep(e, b.getString("ActionValue"));
            }
            case "eiap_executeWorkflow": {
                BackendServer.want(method, "POST");
                JSONObject b = BackendServer.body(ex);
                JSONObject e = eiapByTask(user, b.getString("TaskId"));
                if (e == null || !e.getBooleanValue("IsCanExecute")) {
                    return result(false, "任务不存在或不能在移动端处理！");
                }
                String note = String.valueOf(b.getString("ActionNote"));
                String error = note.isEmpty() || note.length() > 200 ? "处理意见无效！" : checkExecutors(nextStep(e, b.getString("ActionValue")),
                        b.getJSONArray("NextExecutors"));
                if (error != null) {
                    return result(false, error);
                }
                execute(e, user, b.getString("ActionValue"), note);
                return result(true, "审批成功！");
            }
            case "eiap_BatchExecuteWorks": {
                BackendServer.want(method, "POST");
                JSONArray works = JSON.parseArray(new String(BackendServer.readBody(ex), StandardCharsets.UTF_8));
                List<JSONObject> picked = new ArrayList<>();
                for (int i = 0; i < works.size(); i++) {
                    JSONObject w = works.getJSONObject(i);
                    JSONObject e = eiapByTask(user, w.getString("TaskId"));
                    String error = e == null || !e.getBooleanValue("batchable") ? "单据不能批量审批" : checkExecutors(nextStep(e, "1"),
                            w.getJSONArray("NextExecutors"));
                    if (error != null) {
                        return result(false, "审批失败！第" + (i + 1) + "项：" + error);
                    }
                    picked.add(e);
                }
                for (JSONObject e : picked) {
                    execute(e, user, "1", "同意");
                }
                return result(true, "批量审批成功！共" + picked.size() + "项");
            }
            case "eiap_getBatchToDoWorkSummaries": {
                BackendServer.want(method, "GET");
                Map<String, JSONObject> groups = new LinkedHashMap<>();
                for (JSONObject e : eiapPending(user, q.get("businessEntityTypeId"), null, true)) {
                    JSONObject task = e.getJSONArray("Tasks").getJSONObject(0);
                    JSONObject g = groups.computeIfAbsent(e.getString("flowId") + "/" + e.getString("NodeName"), k -> new JSONObject(true)
                            .fluentPut("$id", String.valueOf(groups.size() + 1)).fluentPut("BusinessFlowId", e.getString("flowId"))
                            .fluentPut("BusinessFlowName", e.getString("FlowName")).fluentPut("NodeName", e.getString("NodeName"))
                            .fluentPut("TaskName", task.getString("TaskName")).fluentPut("TaskId", e.getString("NodeName"))
                            .fluentPut("WorkCount", 0));
                    g.put("WorkCount", g.getIntValue("WorkCount") + 1);
                }
                return new JSONArray(new ArrayList<>(groups.values()));
            }
            case "eiap_GetBatchWorkItems": {
                BackendServer.want(method, "GET");
                JSONArray out = new JSONArray();
                for (JSONObject e : eiapPending(user, null, null, true)) {
                    if (e.getString("flowId").equals(q.get("businessFlowId")) && e.getString("NodeName").equals(q.get("taskId"))) {
                        out.add(workItem(e));
                    }
                }
                return out;
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- FY (expense service, EIAP token)

    JSONObject fyPending(String user, String key, String value) {
        for (JSONObject x : fy) {
            if (x.getString("owner").equals(user) && !x.getBooleanValue("done") && x.getString(key).equals(value)) {
                return x;
            }
        }
        return null;
    }

    Object fyCall(String head, String user, HttpExchange ex) {
        byte[] raw = BackendServer.readBody(ex);
        JSONObject b = JSON.parseObject(new String(raw, StandardCharsets.UTF_8));
        switch (head) {
            case "getTodoListUrl": {
                JSONArray out = new JSONArray();
                for (JSONObject x : fy) {
                    if (x.getString("owner").equals(user) && !x.getBooleanValue("done")) {
                        JSONObject item = new JSONObject(true);
                        for (String k : new String[] {"ExpenseTypeName", "Caption", "DisplayNumber", "FlowInitiator", "Amount", "ArriveTime",
                                "TaskId", "IsApproveNode", "CanApprove", "CanBatchApprove", "ItemBriefInfo", "BusinessEntityId", "InstanceId"}) {
                            item.put(k, x.get(k));
                        }
                        out.add(item);
                    }
                }
                return out;
            }
            case "getAttachList": {
                JSONObject x = fyPending(user, "BusinessEntityId", b.getString("Id"));
                return x == null ? new JSONArray() : x.getJSONArray("Attachments");
            }
            case "getApproveStatus": {
                JSONObject x = fyPending(user, "InstanceId", b.getString("Id"));
                return new JSONObject().fluentPut("Histories", x == null ? new JSONArray() : x.getJSONArray("Histories"));
            }
            case "downloadAttach": {
                byte[] data = files.get(String.valueOf(b.getString("Id")));
                if (data == null) {
                    throw new BackendServer.Fail(404, result(false, "附件不存在"));
                }
                return new JSONObject().fluentPut("FileData", Base64.getEncoder().encodeToString(data));
            }
            case "getNextExecutorsUrl": {
                JSONObject x = fyPending(user, "TaskId", b.getString("TaskId"));
                if (x == null) {
                    throw new BackendServer.Fail(400, result(false, "单据不存在或已审批"));
                }
                boolean agree = b.getBooleanValue("IsAgree");
                JSONArray executors = agree ? x.getJSONArray("Executors") : new JSONArray();
                return new JSONObject(true).fluentPut("Executors", executors).fluentPut("IsMultiSelect", false)
                        .fluentPut("NeedSelectUser", !executors.isEmpty());
            }
            case "approveUrl": {
                JSONObject x = fyPending(user, "TaskId", b.getString("TaskId"));
                int status = b.getIntValue("ApproveStatus");
                JSONArray chosen = b.getJSONArray("FirstExecutors");
                String error = x == null ? "单据不存在或已审批" : status == 2 && BackendServer.isEmpty(b.getString("ApproveNote")) ? "请填写不同意的原因"
                        : status == 1 && !x.getJSONArray("Executors").isEmpty() && (chosen == null || chosen.size() != 1) ? "请选择一位下一步执行人"
                        : status != 1 && status != 2 ? "审批状态无效" : null;
                if (error != null) {
                    return result(false, error);
                }
                fyDone(x, user, status == 1 ? "同意" : "不同意：" + b.getString("ApproveNote"));
                return result(true, "审批成功");
            }
            default: {
                JSONArray data = b.getJSONArray("Data");
                List<JSONObject> picked = new ArrayList<>();
                for (int i = 0; data != null && i < data.size(); i++) {
                    JSONObject x = fyPending(user, "TaskId", data.getJSONObject(i).getString("TaskId"));
                    if (x == null || !x.getBooleanValue("CanBatchApprove")) {
                        return result(false, "第" + (i + 1) + "项不能批量审批");
                    }
                    picked.add(x);
                }
                for (JSONObject x : picked) {
                    fyDone(x, user, "批量同意");
                }
                return result(!picked.isEmpty(), picked.isEmpty() ? "没有选择单据" : "已审批" + picked.size() + "项");
            }
        }
    }

    void fyDone(JSONObject x, String user, String note) {
        x.put("done", true);
        x.getJSONArray("Histories").add(new JSONObject(true).fluentPut("ExecutorName", userName(user)).fluentPut("TaskName", "审批")
                .fluentPut("Note", note).fluentPut("ExecuteTime", BackendServer.now()));
    }

    // ---------------------------------------------------------------- test hooks

    static ApprovalApi instance() {
        for (BackendServer.Area a : BackendServer.AREAS) {
            if (a instanceof ApprovalApi) {
                return (ApprovalApi) a;
            }
        }
        throw new IllegalStateException("ApprovalApi is not in BackendServer.AREAS");
    }

    /** Whether the stand-in holds the item (OA o1, MMIS m1, IMS it1, EIAP e1, FY x1 …) as handled. */
    public static boolean handled(String id) {
        synchronized (BackendServer.LOCK) {
            ApprovalApi a = instance();
            for (List<JSONObject> list : List.of(a.oa, a.mmis, a.ims, a.eiap, a.fy)) {
                for (JSONObject o : list) {
                    for (String k : new String[] {"id", "taskId", "Id", "TaskId"}) {
                        if (id.equals(o.getString(k))) {
                            return o.getBooleanValue("done");
                        }
                    }
                }
            }
            throw new IllegalArgumentException("no approval item " + id);
        }
    }

    /** The applied amount the handling of an MMIS item carried (kept in its other.Approved). */
    public static String approvedAmount(String id) {
        synchronized (BackendServer.LOCK) {
            return find(instance().mmis, "id", id).getJSONObject("other").getJSONObject("Approved").getString("ApplyAmount");
        }
    }

    /** The last history entry the stand-in recorded for the item, as JSON. */
    public static String lastHistory(String id) {
        synchronized (BackendServer.LOCK) {
            ApprovalApi a = instance();
            for (List<JSONObject> list : List.of(a.oa, a.mmis, a.ims, a.eiap, a.fy)) {
                for (JSONObject o : list) {
                    if (id.equals(o.getString("id")) || id.equals(o.getString("taskId")) || id.equals(o.getString("Id"))
                            || id.equals(o.getString("TaskId"))) {
                        JSONArray h = o.containsKey("history") ? o.getJSONArray("history") : o.getJSONArray("Histories");
                        return h.getJSONObject(h.size() - 1).toJSONString();
                    }
                }
            }
            throw new IllegalArgumentException("no approval item " + id);
        }
    }
}
