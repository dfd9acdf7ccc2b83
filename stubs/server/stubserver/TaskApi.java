// Stand-in for the backend's task module (rw_* endpoints): tasks, subtasks, labels, message boards and
// the monthly rank, kept in memory and computed from what the app sends.
package stubserver;

/*
 * Every call is a POST with a JSON body. Answers are {"code":"1000","msg":...,"data":...}; a refused
 * request answers {"code":"2001","msg":...}. A task's user_id fields are the signed-in user's USER_ID
 * (20150001 for 张三). "Sent" tasks are the top-level tasks a user started; "received" tasks are the
 * single-mode tasks and the subtasks that name the user as an executor. A subtask mode task (mode 3)
 * takes the lowest state of its live subtasks, at most 2 (to be confirmed); its sponsor completes it.
 *
 * Seed for 张三 (20150001): received 季度总结 (new, label 周报) and 客户回访 (running); sent 系统升级方案
 * (to be confirmed, executor 孙七 20150002) and 年会筹备 (two subtasks: 场地预订 孙七 to be confirmed,
 * 节目排练 周八 20150003 running); tasks completed this month and before, for the rank; labels 重要客户, 周报.
 */

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TaskApi implements BackendServer.Area {
    static final class Task {
        String id, parentId, upId, title, content, remark, start, end, sponsorId, sponsorName, address = "", doneMonth;
        int level, mode = 1, state;
        JSONArray members = new JSONArray();
        List<String> labels = new ArrayList<>();
        List<String> dispatchedBy = new ArrayList<>();
        List<JSONObject> msgs = new ArrayList<>();
    }

    static final Map<String, Task> tasks = new LinkedHashMap<>();
    static final Map<String, JSONObject> labels = new LinkedHashMap<>();
    static int nextId;

    @Override
    public void seed() {
        tasks.clear();
        labels.clear();
        nextId = 1000;
        label("20150001", "重要客户");
        String weekly = label("20150001", "周报");
        Task t = task("20150002", "孙七", "季度总结", "整理本季度的工作总结", 0, days(3), "20150001", "张三");
        t.labels.add(weekly);
        msg(t, "20150002", "孙七", "周五前交给我", days(-1));
        msg(t, "20150001", "张三", "好的", days(0));
        task("20150003", "周八", "客户回访", "回访上月签约的三家客户", 1, days(5), "20150001", "张三").state = 1;
        task("20150001", "张三", "系统升级方案", "写出办公系统的升级方案", 2, days(7), "20150002", "孙七").state = 2;
        Task party = task("20150001", "张三", "年会筹备", "筹备公司年会", 1, days(20), null, null);
        party.mode = 3;
        sub(party, "场地预订", "预订年会场地", days(10), "20150002", "孙七").state = 2;
        sub(party, "节目排练", "排练年会节目", days(15), "20150003", "周八").state = 1;
        party.state = 1;
        for (int month = 0; month < 4; month++) {
            for (int i = 0; i <= month % 3; i++) {
                done(task("20150002", "孙七", "月度报表" + month + i, "提交月度报表", 3, days(-30 * month), "20150001", "张三"), month);
            }
            done(task("20150001", "张三", "资料归档" + month, "归档部门资料", 3, days(-30 * month), "20150002", "孙七"), month);
        }
    }

    @Override
    public Object route(String head, String[] seg, HttpExchange ex) {
        if (!head.startsWith("rw_")) {
            return null;
        }
        BackendServer.want(ex.getRequestMethod(), "POST");
        JSONObject b = BackendServer.body(ex);
        String user = b.getString("user_id");
        switch (head) {
            case "rw_homepage":
                return homepage(user, b);
            case "rw_list":
                return list(user, b);
            case "rw_search_list":
                return search(user, b);
            case "rw_detail":
                return detail(user, b.getString("task_id"));
            case "rw_save":
                return save(user, b);
            case "rw_change_state":
                return changeState(user, b);
            case "rw_modify_task":
                return modify(user, b);
            case "rw_add_sub_task":
                return addSubTask(user, b);
            case "rw_label_list":
                return labelList(user);
            case "rw_label_add":
                return labelAdd(user, b.getString("label_name"));
            case "rw_label_del":
                return labelDel(user, b.getString("label_id"));
            case "rw_get_msg_board":
                return msgBoard(b);
            case "rw_send_msg":
                return sendMsg(b);
            case "rw_rank":
                return rank(user);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- lists

    static Object homepage(String user, JSONObject b) {
        List<Task> fresh = new ArrayList<>();
        int running = 0, toConfirm = 0;
        for (Task t : received(user)) {
            if (t.state == 0) {
                fresh.add(t);
            } else if (t.state == 1) {
                running++;
            }
        }
        for (Task t : sent(user)) {
            if (t.state == 2) {
                toConfirm++;
            }
        }
        JSONObject data = page(fresh, b, "NewTaskList", "task_start_time", "task_end_time");
        data.put("new_task_count", fresh.size());
        data.put("receive_ongoing_task_count", running);
        data.put("start_task_count", toConfirm);
        return ok(data);
    }

    static Object list(String user, JSONObject b) {
        List<Task> all = b.getIntValue("task_type") == 1 ? sent(user) : received(user);
        int[] count = new int[5];
        List<Task> shown = new ArrayList<>();
        for (Task t : all) {
            count[t.state]++;
            if (!b.containsKey("task_state") || b.getIntValue("task_state") == t.state) {
                shown.add(t);
            }
        }
        JSONObject data = page(shown, b, "TaskList", "task_start_date", "task_end_date");
        data.put("task_count", all.size());
        for (int state = 1; state <= 3; state++) {
            data.put("task_state_" + state, count[state]);
        }
        return ok(data);
    }

    static Object search(String user, JSONObject b) {
        List<Integer> states = new ArrayList<>();
        for (Object o : arr(b, "task_states")) {
            states.add(((JSONObject) o).getIntValue("task_state"));
        }
        List<String> wanted = new ArrayList<>();
        for (Object o : arr(b, "label_ids")) {
            wanted.add(((JSONObject) o).getString("label_id"));
        }
        String from = minutes(b.getString("task_begin_date"));
        String to = minutes(b.getString("task_end_date"));
        List<Task> found = new ArrayList<>();
        for (Task t : b.getIntValue("task_type") == 1 ? sent(user) : received(user)) {
            boolean inTime = from == null || to == null || minutes(t.start).compareTo(to) <= 0 && minutes(t.end).compareTo(from) >= 0;
            if (inTime && (states.isEmpty() || states.contains(t.state))
                    && (wanted.isEmpty() || !Collections.disjoint(wanted, t.labels))) {
                found.add(t);
            }
        }
        return ok(page(found, b, "TaskList", "task_start_date", "task_end_date"));
    }

    /** The tasks of one page, newest first, with total_pages (at least 1). */
    static JSONObject page(List<Task> list, JSONObject b, String key, String startKey, String endKey) {
        int per = Math.max(1, b.getIntValue("count_per_page"));
        int from = (Math.max(1, b.getIntValue("current_page")) - 1) * per;
        List<Task> newest = new ArrayList<>(list);
        Collections.reverse(newest);
        JSONArray rows = new JSONArray();
        for (Task t : newest.subList(Math.min(from, newest.size()), Math.min(from + per, newest.size()))) {
            rows.add(new JSONObject(true).fluentPut("task_id", t.id).fluentPut("task_title", t.title)
                    .fluentPut("task_level", t.level).fluentPut("task_state", t.state)
                    .fluentPut(startKey, t.start).fluentPut(endKey, t.end));
        }
        return new JSONObject(true).fluentPut("total_pages", Math.max(1, (list.size() + per - 1) / per)).fluentPut(key, rows);
    }

    static List<Task> sent(String user) {
        List<Task> out = new ArrayList<>();
        for (Task t : tasks.values()) {
            if (t.parentId == null && t.sponsorId.equals(user)) {
                out.add(t);
            }
        }
        return out;
    }

    static List<Task> received(String user) {
        List<Task> out = new ArrayList<>();
        for (Task t : tasks.values()) {
            if (t.mode == 1 && isMember(t, user)) {
                out.add(t);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- one task

    /** A subtask's detail is its parent task's, in which the app finds the subtask by its id. */
    static Object detail(String user, String id) {
        Task asked = find(id);
        Task t = asked.parentId == null ? asked : tasks.get(asked.parentId);
        JSONObject d = new JSONObject(true);
        d.put("task_id", t.id);
        d.put("task_title", t.title);
        d.put("task_content", t.content);
        d.put("task_remark", t.remark);
        d.put("task_start_time", t.start);
        d.put("task_end_time", t.end);
        d.put("task_state", t.state);
        d.put("task_level", t.level);
        d.put("task_mode", t.mode);
        d.put("task_label", labelsOf(t));
        d.put("task_sponsor_id", t.sponsorId);
        d.put("task_sponsor_name", t.sponsorName);
        JSONObject executor = executor(t, user);
        d.put("task_executor_id", executor.getString("user_id"));
        d.put("task_executor_name", executor.getString("user_name"));
        d.put("task_executor_address", t.address);
        d.put("is_dispatch", t.upId == null ? 0 : 1);
        d.put("is_operator_dispatch", isMember(asked, user) && !asked.dispatchedBy.contains(user) ? 1 : 0);
        JSONArray subs = new JSONArray();
        for (Task s : tasks.values()) {
            if (t.id.equals(s.parentId)) {
                JSONObject e = executor(s, user);
                subs.add(new JSONObject(true).fluentPut("subTask_id", s.id).fluentPut("subTask_title", s.title)
                        .fluentPut("subTask_content", s.content).fluentPut("subtask_startTime", s.start)
                        .fluentPut("subtask_endTime", s.end).fluentPut("subtask_state", s.state)
                        .fluentPut("task_label", labelsOf(s)).fluentPut("task_executor_id", e.getString("user_id"))
                        .fluentPut("task_executor_name", e.getString("user_name"))
                        .fluentPut("task_executor_address", s.address));
            }
        }
        d.put("subtask_info", subs);
        if (t.upId != null) {
            Task up = tasks.get(t.upId);
            d.put("up_task_info", new JSONObject(true).fluentPut("task_title", up.title)
                    .fluentPut("task_start_time", up.start).fluentPut("task_end_time", up.end));
        }
        return ok(d);
    }

    static Object save(String user, JSONObject b) {
        String title = b.getString("task_title");
        if (BackendServer.isEmpty(title) || BackendServer.isEmpty(b.getString("task_content"))) {
            throw refuse("任务名称和内容不能为空");
        }
        int mode = b.getIntValue("task_mode");
        JSONArray subs = arr(b, "sub_task_info");
        if (mode == 3 ? subs.isEmpty() : arr(b, "task_member_info").isEmpty()) {
            throw refuse(mode == 3 ? "请至少添加一个子任务" : "请至少添加一位执行人");
        }
        Task source = b.getIntValue("is_dispatch") == 1 ? find(b.getString("parent_id")) : null;
        Task t = task(user, b.getString("user_name"), title, b.getString("task_content"), b.getIntValue("task_level"),
                seconds(b.getString("task_end_date")), null, null);
        t.remark = b.getString("task_remark");
        t.mode = mode == 3 ? 3 : 1;
        for (Object o : arr(b, "task_label")) {
            String lid = ((JSONObject) o).getString("task_label_id");
            if (labels.containsKey(lid)) {
                t.labels.add(lid);
            }
        }
        if (source != null) {
            t.upId = source.id;
            source.dispatchedBy.add(user);
        }
        if (t.mode == 1) {
            for (Object o : arr(b, "task_member_info")) {
                JSONObject m = (JSONObject) o;
                t.members.add(member(m.getString("user_id"), m.getString("user_name")));
            }
            return ok(t.id);
        }
        List<String> childIds = new ArrayList<>();
        for (Object o : subs) {
            JSONObject s = (JSONObject) o;
            Task child = sub(t, s.getString("sub_task_title"), s.getString("sub_task_content"),
                    seconds(s.getString("sub_task_end_time")), s.getString("user_id"), s.getString("user_name"));
            childIds.add(child.id);
        }
        return ok(new JSONObject(true).fluentPut("id", t.id).fluentPut("childIds", String.join(",", childIds)));
    }

    /** 1 (taken on) and 2 (done, to confirm) are an executor's; 3 (confirmed) and 4 (cancelled) the sponsor's. */
    static Object changeState(String user, JSONObject b) {
        Task t = find(b.getString("task_id"));
        int state = b.getIntValue("task_state");
        if (t.state >= 3) {
            throw refuse("任务已完成或已取消");
        }
        if (state == 1 || state == 2 ? !isMember(t, user) : state < 1 || state > 4 || !t.sponsorId.equals(user)) {
            throw refuse("无权修改该任务的状态");
        }
        setState(t, state);
        if (!BackendServer.isEmpty(b.getString("position_info"))) {
            t.address = b.getString("position_info");
        }
        if (t.mode == 3 && state >= 3) {
            for (Task s : tasks.values()) {
                if (t.id.equals(s.parentId) && s.state < 3) {
                    setState(s, state);
                }
            }
        }
        followSubTasks(t.parentId);
        return ok(t.id);
    }

    static Object modify(String user, JSONObject b) {
        Task t = find(b.getString("task_id"));
        if (b.containsKey("task_end_date")) {
            if (!t.sponsorId.equals(user)) {
                throw refuse("只有发起人可以修改截止时间");
            }
            t.end = seconds(b.getString("task_end_date"));
        }
        if (b.containsKey("task_label")) {
            t.labels.clear();
            for (Object o : arr(b, "task_label")) {
                String lid = ((JSONObject) o).getString("task_label_id");
                if (labels.containsKey(lid)) {
                    t.labels.add(lid);
                }
            }
        }
        return ok(t.id);
    }

    static Object addSubTask(String user, JSONObject b) {
        Task parent = find(b.getString("super_task_id"));
        if (parent.mode != 3 || !parent.sponsorId.equals(user)) {
            throw refuse("只有子任务模式任务的发起人可以添加子任务");
        }
        if (BackendServer.isEmpty(b.getString("sub_task_name")) || BackendServer.isEmpty(b.getString("practitioner_id"))) {
            throw refuse("子任务名称和执行人不能为空");
        }
        Task s = sub(parent, b.getString("sub_task_name"), b.getString("sub_task_content"),
                seconds(b.getString("sub_task_end_date")), b.getString("practitioner_id"), b.getString("practitioner_name"));
        followSubTasks(parent.id);
        return ok(new JSONObject().fluentPut("sub_task_id", s.id));
    }

    // ---------------------------------------------------------------- labels, board, rank

    static Object labelList(String user) {
        JSONArray list = new JSONArray();
        for (JSONObject l : labels.values()) {
            if (l.getString("user_id").equals(user)) {
                list.add(l);
            }
        }
        return new JSONObject(true).fluentPut("code", "1000").fluentPut("msg", list.isEmpty() ? "没有任务信息" : "成功")
                .fluentPut("data", new JSONObject().fluentPut("LabelList", list));
    }

    static Object labelAdd(String user, String name) {
        if (BackendServer.isEmpty(name) || BackendServer.isEmpty(user)) {
            throw refuse("标签名称不能为空");
        }
        for (JSONObject l : labels.values()) {
            if (l.getString("user_id").equals(user) && l.getString("label_name").equals(name)) {
                throw refuse("已存在该标签");
            }
        }
        return ok(new JSONObject().fluentPut("label_id", label(user, name)));
    }

    static Object labelDel(String user, String id) {
        JSONObject l = labels.get(id);
        if (l == null || !l.getString("user_id").equals(user)) {
            throw refuse("标签不存在");
        }
        labels.remove(id);
        for (Task t : tasks.values()) {
            t.labels.remove(id);
        }
        return ok(id);
    }

    /** Messages newest first, count_per_page a page. */
    static Object msgBoard(JSONObject b) {
        Task t = find(b.getString("task_id"));
        int per = Math.max(1, b.getIntValue("count_per_page"));
        int from = (Math.max(1, b.getIntValue("current_page")) - 1) * per;
        List<JSONObject> newest = new ArrayList<>(t.msgs);
        Collections.reverse(newest);
        JSONArray rows = new JSONArray();
        rows.addAll(newest.subList(Math.min(from, newest.size()), Math.min(from + per, newest.size())));
        return ok(new JSONObject(true).fluentPut("total_Pages", Math.max(1, (newest.size() + per - 1) / per))
                .fluentPut("total_Per", newest.size()).fluentPut("TaskList", rows));
    }

    static Object sendMsg(JSONObject b) {
        Task t = find(b.getString("task_id"));
        if (BackendServer.isEmpty(b.getString("msgContent"))) {
            throw refuse("留言不能为空");
        }
        msg(t, b.getString("user_id"), b.getString("user_name"), b.getString("msgContent"), BackendServer.now());
        return ok(t.id);
    }

    /** The last six months, this month first: the user's completed tasks and the rank among all executors. */
    static Object rank(String user) {
        JSONArray data = new JSONArray();
        for (int back = 0; back < 6; back++) {
            String month = month(back);
            Map<String, Integer> done = new HashMap<>();
            for (Task t : tasks.values()) {
                if (t.state == 3 && month.equals(t.doneMonth)) {
                    for (Object m : t.members) {
                        done.merge(((JSONObject) m).getString("user_id"), 1, Integer::sum);
                    }
                }
            }
            int mine = done.getOrDefault(user, 0);
            int rank = 1;
            for (int n : done.values()) {
                rank += n > mine ? 1 : 0;
            }
            data.add(new JSONObject(true).fluentPut("rank", rank).fluentPut("num", mine).fluentPut("yearMonth", month));
        }
        return new JSONObject(true).fluentPut("code", "1000").fluentPut("msg", "成功").fluentPut("data", data);
    }

    // ---------------------------------------------------------------- helpers

    static Task task(String sponsorId, String sponsorName, String title, String content, int level, String end,
                     String executorId, String executorName) {
        Task t = new Task();
        t.id = String.valueOf(nextId++);
        t.sponsorId = sponsorId;
        t.sponsorName = sponsorName;
        t.title = title;
        t.content = content;
        t.level = level;
        t.start = BackendServer.now();
        t.end = end;
        if (executorId != null) {
            t.members.add(member(executorId, executorName));
        }
        tasks.put(t.id, t);
        return t;
    }

    static Task sub(Task parent, String title, String content, String end, String executorId, String executorName) {
        Task s = task(parent.sponsorId, parent.sponsorName, title, content, parent.level, end, executorId, executorName);
        s.parentId = parent.id;
        if (end != null && (parent.end == null || end.compareTo(parent.end) > 0)) {
            parent.end = end;
        }
        return s;
    }

    static void setState(Task t, int state) {
        t.state = state;
        t.doneMonth = state == 3 ? month(0) : null;
    }

    /** A subtask-mode task takes the lowest state of its subtasks that are not cancelled, at most 2. */
    static void followSubTasks(String parentId) {
        Task p = parentId == null ? null : tasks.get(parentId);
        if (p == null || p.state >= 3) {
            return;
        }
        int lowest = 2;
        for (Task s : tasks.values()) {
            if (p.id.equals(s.parentId) && s.state != 4) {
                lowest = Math.min(lowest, s.state);
            }
        }
        p.state = lowest;
    }

    static void done(Task t, int monthsBack) {
        t.state = 3;
        t.doneMonth = month(monthsBack);
    }

    static String label(String user, String name) {
        String id = "L" + nextId++;
        labels.put(id, new JSONObject(true).fluentPut("label_id", id).fluentPut("label_name", name).fluentPut("user_id", user));
        return id;
    }

    static void msg(Task t, String userId, String userName, String content, String time) {
        t.msgs.add(new JSONObject(true).fluentPut("user_id", userId).fluentPut("user_name", userName)
                .fluentPut("msg_time", time).fluentPut("msg_content", content));
    }

    static JSONArray labelsOf(Task t) {
        JSONArray out = new JSONArray();
        for (String id : t.labels) {
            out.add(new JSONObject(true).fluentPut("id", id).fluentPut("label_name", labels.get(id).getString("label_name")));
        }
        return out;
    }

    static JSONObject member(String id, String name) {
        return new JSONObject(true).fluentPut("user_id", id).fluentPut("user_name", name);
    }

    static boolean isMember(Task t, String user) {
        return user != null && user.equals(executor(t, user).getString("user_id"));
    }

    /** The executor the user sees: the user when among them, else the first one ({} when none). */
    static JSONObject executor(Task t, String user) {
        for (Object o : t.members) {
            if (((JSONObject) o).getString("user_id").equals(user)) {
                return (JSONObject) o;
            }
        }
        return t.members.isEmpty() ? new JSONObject() : t.members.getJSONObject(0);
    }

    static Task find(String id) {
        Task t = id == null ? null : tasks.get(id);
        if (t == null) {
            throw refuse("任务不存在");
        }
        return t;
    }

    static JSONArray arr(JSONObject b, String key) {
        JSONArray a = b.getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    static JSONObject ok(Object data) {
        return new JSONObject(true).fluentPut("code", "1000").fluentPut("msg", "成功").fluentPut("data", data);
    }

    static BackendServer.Fail refuse(String msg) {
        return new BackendServer.Fail(200, new JSONObject(true).fluentPut("code", "2001").fluentPut("msg", msg));
    }

    /** "yyyy-MM-dd HH:mm[:ss]" as "yyyy-MM-dd HH:mm:ss" (a bad time is refused). */
    static String seconds(String time) {
        if (time == null || !time.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}(:\\d{2})?")) {
            throw refuse("时间格式不正确");
        }
        return time.length() == 16 ? time + ":00" : time;
    }

    static String minutes(String time) {
        return BackendServer.isEmpty(time) || time.length() < 16 ? null : time.substring(0, 16);
    }

    static String days(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, n);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
    }

    static String month(int back) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -back);
        return new SimpleDateFormat("yyyy-MM").format(new Date(c.getTimeInMillis()));
    }
}
