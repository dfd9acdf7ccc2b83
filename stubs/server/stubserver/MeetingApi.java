// Stand-in for the backend's meeting and calendar modules (hy_* and rc_* endpoints): meetings, their
// members' answers, summaries and the monthly rank, kept in memory and computed from what the app sends;
// the calendar's tasks are read from TaskApi's tasks.
package stubserver;

/*
 * Every call is a POST with a JSON body. Answers are {"code":"1000","msg":...,"data":...}; a refused
 * request answers {"code":"2001","msg":...}. Times are "yyyy-MM-dd HH:mm:ss". A member's participate_flag
 * is 0 (not answered), 1 (accepted) or 2 (refused). hy_list's conference_flag: 0 invitations not answered,
 * 2 refused, 1 accepted (to attend), 5 sponsored (all three not yet ended, not cancelled), 4 meetings the
 * user was invited to and 6 the user sponsored that ended or were cancelled. Invitations that overlap in
 * time share a conflictId (from 1) with isConflict 1. A month's rank counts the meetings each person
 * sponsored or accepted (cancelled ones aside): rank 1 + the people with more, 0 with none.
 *
 * Seed for 张三 (20150001), relative to today: invited to 产品评审会 (tomorrow 10:00, 孙七) and 项目周会
 * (tomorrow 10:30, 周八), which conflict, and to 预算沟通会 (in 3 days); accepted 客户需求会 (tomorrow 15:00);
 * refused 安全培训 (in 4 days); sponsors 季度总结会 (in 2 days) and held 值班交接 (an hour ago, no summary). Last month:
 * 部门分享会 (孙七, with a summary), the cancelled 年度规划会 (周八), and twelve colleagues in two 全员培训,
 * so 张三 ranks 14th of 15; the month before: 张三's four 月度例会, the last without a summary (rank 1).
 */

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MeetingApi implements BackendServer.Area {
    static final class Meeting {
        String id, title, addr, note, start, end, color, sponsorId, sponsorName, summary, created;
        boolean cancelled;
        JSONArray members = new JSONArray();
    }

    static final Map<String, Meeting> meetings = new LinkedHashMap<>();
    static int nextId;

    @Override
    public void seed() {
        meetings.clear();
        nextId = 2000;
        meeting("孙七", "20150002", "产品评审会", "三楼会议室", day(1, "10:00"), day(1, "11:00"), "张三", 0, "周八", 1);
        meeting("周八", "20150003", "项目周会", "五楼会议室", day(1, "10:30"), day(1, "11:30"), "张三", 0, "孙七", 1);
        meeting("孙七", "20150002", "预算沟通会", "财务部", day(3, "14:00"), day(3, "15:00"), "张三", 0);
        meeting("周八", "20150003", "客户需求会", "二楼洽谈室", day(1, "15:00"), day(1, "16:00"), "张三", 1);
        meeting("孙七", "20150002", "安全培训", "报告厅", day(4, "09:00"), day(4, "11:00"), "张三", 2);
        meeting("张三", "20150001", "季度总结会", "三楼会议室", day(2, "09:00"), day(2, "10:00"), "孙七", 1, "周八", 0);
        meeting("张三", "20150001", "值班交接", "值班室", ago(62), ago(2), "孙七", 1);
        meeting("孙七", "20150002", "部门分享会", "报告厅", month(1, 20, "14:00"), month(1, 20, "15:00"), "张三", 1)
                .summary = "分享了新系统的使用经验";
        meeting("周八", "20150003", "年度规划会", "五楼会议室", month(1, 22, "09:00"), month(1, 22, "10:00"), "张三", 1)
                .cancelled = true;
        for (int day : new int[] {5, 12}) {
            Meeting m = meeting("王五", "wangwu", "全员培训", "报告厅", month(1, day, "09:00"), month(1, day, "17:00"));
            for (int i = 1; i <= 12; i++) {
                m.members.add(member(String.valueOf(20150100 + i), String.format("同事%02d", i), 1));
            }
        }
        for (int day : new int[] {3, 10, 17, 24}) {
            meeting("张三", "20150001", "月度例会", "三楼会议室", month(2, day, "09:00"), month(2, day, "10:00"),
                    "孙七", 1, "周八", 1).summary = day < 24 ? "会议按计划完成" : null;
        }
    }

    @Override
    public Object route(String head, String[] seg, HttpExchange ex) {
        if (!head.startsWith("hy_") && !head.startsWith("rc_")) {
            return null;
        }
        BackendServer.want(ex.getRequestMethod(), "POST");
        JSONObject b = BackendServer.body(ex);
        String user = b.getString("user_id");
        switch (head) {
            case "hy_count":
                return count(user);
            case "hy_list":
                return list(user, b);
            case "hy_save":
                return save(b);
            case "hy_detail":
                return TaskApi.ok(row(find(b.getString("conference_id"))));
            case "hy_join":
                return join(user, b);
            case "hy_cancel":
                return cancel(user, find(b.getString("conference_id")));
            case "hy_summary":
                return summary(user, b);
            case "hy_rank":
                return new JSONObject(true).fluentPut("code", "1000").fluentPut("msg", "成功").fluentPut("data", rank(user));
            case "rc_meeting_list":
                return dayMeetings(user, b);
            case "rc_task_list":
                return dayTasks(user, b);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- lists

    static Object count(String user) {
        List<JSONObject> rank = rank(user);
        return TaskApi.ok(new JSONObject(true).fluentPut("conference_rank", rank.get(0).getIntValue("rank"))
                .fluentPut("invited_count", listed(user, 0).size()).fluentPut("waiting_count", listed(user, 1).size()));
    }

    static Object list(String user, JSONObject b) {
        int flag = b.getIntValue("conference_flag");
        List<Meeting> all = listed(user, flag);
        int per = Math.max(1, b.getIntValue("count_per_page"));
        String from = b.getString("curren_time");
        List<Meeting> shown = new ArrayList<>();
        if (BackendServer.isEmpty(from) || from.trim().isEmpty()) {
            int first = (Math.max(1, b.getIntValue("current_page")) - 1) * per;
            shown.addAll(all.subList(Math.min(first, all.size()), Math.min(first + per, all.size())));
        } else {
            // from a day on: a page, completed to the end of its last day (a day's conflicts stay together)
            for (Meeting m : all) {
                String lastDay = shown.isEmpty() ? null : shown.get(shown.size() - 1).start.substring(0, 10);
                if (m.start.substring(0, 10).compareTo(from) >= 0
                        && (shown.size() < per || m.start.substring(0, 10).equals(lastDay))) {
                    shown.add(m);
                }
            }
        }
        JSONArray rows = new JSONArray();
        int group = 0;
        for (int i = 0; i < shown.size(); i++) {
            JSONObject r = row(shown.get(i));
            if (flag == 0) {
                boolean withPrevious = i > 0 && overlap(shown.get(i - 1), shown.get(i));
                boolean withNext = i + 1 < shown.size() && overlap(shown.get(i), shown.get(i + 1));
                group += (withPrevious || withNext) && !withPrevious ? 1 : 0;
                r.put("isConflict", withPrevious || withNext ? 1 : 0);
                r.put("conflictId", withPrevious || withNext ? group : 0);
            }
            rows.add(r);
        }
        return new JSONObject(true).fluentPut("code", "1000").fluentPut("msg", all.isEmpty() ? "该用户当前没有会议" : "成功")
                .fluentPut("data", new JSONObject(true).fluentPut("totalPages", Math.max(1, (all.size() + per - 1) / per))
                        .fluentPut("conference_list", rows));
    }

    /** The user's meetings of one hy_list flag: coming ones by start, past ones latest first. */
    static List<Meeting> listed(String user, int flag) {
        String now = BackendServer.now();
        List<Meeting> out = new ArrayList<>();
        for (Meeting m : meetings.values()) {
            boolean over = m.cancelled || m.end.compareTo(now) <= 0;
            String answer = flag(m, user);
            boolean sponsor = m.sponsorId.equals(user);
            boolean in;
            switch (flag) {
                case 0: case 1: case 2:
                    in = !over && String.valueOf(flag).equals(answer);
                    break;
                case 5:
                    in = !over && sponsor;
                    break;
                case 4:
                    in = over && answer != null;
                    break;
                case 6:
                    in = over && sponsor;
                    break;
                default:
                    in = false;
            }
            if (in) {
                out.add(m);
            }
        }
        out.sort(Comparator.comparing((Meeting m) -> m.start));
        if (flag == 4 || flag == 6) {
            out.sort(Comparator.comparing((Meeting m) -> m.start).reversed());
        }
        return out;
    }

    static boolean overlap(Meeting a, Meeting b) {
        return a.start.compareTo(b.end) < 0 && b.start.compareTo(a.end) < 0;
    }

    // ---------------------------------------------------------------- actions

    static Object save(JSONObject b) {
        String title = b.getString("conference_title");
        String start = TaskApi.seconds(b.getString("conference_start_time"));
        String end = TaskApi.seconds(b.getString("conference_end_time"));
        JSONArray members = TaskApi.arr(b, "conference_member");
        if (BackendServer.isEmpty(title) || BackendServer.isEmpty(b.getString("conference_address"))) {
            throw TaskApi.refuse("会议主题和地点不能为空");
        }
        if (members.isEmpty() || start.compareTo(end) >= 0) {
            throw TaskApi.refuse(members.isEmpty() ? "请至少添加1位参与人" : "会议结束时间须晚于开始时间");
        }
        Meeting m = meeting(b.getString("sponsor_user_name"), b.getString("sponsor_user_id"), title,
                b.getString("conference_address"), start, end);
        m.note = b.getString("conference_note");
        m.color = b.getString("conference_bg_color");
        for (Object o : members) {
            JSONObject p = (JSONObject) o;
            m.members.add(member(p.getString("user_id"), p.getString("user_name"), 0));
        }
        return TaskApi.ok(m.id);
    }

    /** A member answers (1 accept, 2 refuse) a meeting that has not started. */
    static Object join(String user, JSONObject b) {
        Meeting m = find(b.getString("conference_id"));
        int answer = b.getIntValue("participate_flag");
        JSONObject me = memberOf(m, user);
        if (me == null || answer < 1 || answer > 2) {
            throw TaskApi.refuse("您不是该会议的参会人");
        }
        if (m.cancelled || m.start.compareTo(BackendServer.now()) <= 0) {
            throw TaskApi.refuse("会议已开始或已取消");
        }
        me.put("participate_flag", String.valueOf(answer));
        return TaskApi.ok(new JSONObject().fluentPut("result", answer));
    }

    static Object cancel(String user, Meeting m) {
        if (!m.sponsorId.equals(user) || m.cancelled || m.start.compareTo(BackendServer.now()) <= 0) {
            throw TaskApi.refuse("只有发起人可以在会前取消会议");
        }
        m.cancelled = true;
        return TaskApi.ok(m.id);
    }

    static Object summary(String user, JSONObject b) {
        Meeting m = find(b.getString("conference_id"));
        if (!m.sponsorId.equals(user) || m.end.compareTo(BackendServer.now()) > 0) {
            throw TaskApi.refuse("只有发起人可以在会后填写纪要");
        }
        if (BackendServer.isEmpty(b.getString("conference_summary"))) {
            throw TaskApi.refuse("纪要不能为空");
        }
        m.summary = b.getString("conference_summary");
        return TaskApi.ok(m.id);
    }

    // ---------------------------------------------------------------- rank, calendar

    /** The last six months, this month first. */
    static List<JSONObject> rank(String user) {
        List<JSONObject> data = new ArrayList<>();
        for (int back = 0; back < 6; back++) {
            String month = TaskApi.month(back);
            Map<String, Integer> taken = new HashMap<>();
            for (Meeting m : meetings.values()) {
                if (!m.cancelled && m.start.startsWith(month)) {
                    taken.merge(m.sponsorId, 1, Integer::sum);
                    for (Object o : m.members) {
                        JSONObject p = (JSONObject) o;
                        if ("1".equals(p.getString("participate_flag")) && !p.getString("user_id").equals(m.sponsorId)) {
                            taken.merge(p.getString("user_id"), 1, Integer::sum);
                        }
                    }
                }
            }
            int mine = taken.getOrDefault(user, 0);
            int rank = 1;
            for (int n : taken.values()) {
                rank += n > mine ? 1 : 0;
            }
            data.add(new JSONObject(true).fluentPut("rank", mine == 0 ? 0 : rank).fluentPut("num", mine)
                    .fluentPut("people", taken.size()).fluentPut("yearMonth", month));
        }
        return data;
    }

    /** The meetings of the day of `date` that the user sponsors or has not refused. */
    static Object dayMeetings(String user, JSONObject b) {
        String day = date(b);
        List<Meeting> found = new ArrayList<>();
        for (Meeting m : meetings.values()) {
            String answer = flag(m, user);
            if (!m.cancelled && m.start.startsWith(day) && (m.sponsorId.equals(user) || answer != null && !"2".equals(answer))) {
                found.add(m);
            }
        }
        found.sort(Comparator.comparing((Meeting m) -> m.start));
        JSONArray rows = new JSONArray();
        for (Meeting m : page(found, b)) {
            rows.add(new JSONObject(true).fluentPut("conference_id", m.id).fluentPut("conference_title", m.title)
                    .fluentPut("conference_start_time", m.start.substring(0, 16))
                    .fluentPut("conference_end_time", m.end.substring(0, 16)));
        }
        return TaskApi.ok(new JSONObject().fluentPut("MeetingList", rows));
    }

    /** The user's tasks (1 sent, 2 received) running on the day of `date`, cancelled ones aside. */
    static Object dayTasks(String user, JSONObject b) {
        String day = date(b);
        List<JSONObject> found = new ArrayList<>();
        for (int type = 1; type <= 2; type++) {
            for (TaskApi.Task t : type == 1 ? TaskApi.sent(user) : TaskApi.received(user)) {
                if (t.state != 4 && t.start.substring(0, 10).compareTo(day) <= 0 && t.end.substring(0, 10).compareTo(day) >= 0) {
                    found.add(new JSONObject(true).fluentPut("task_id", t.id).fluentPut("task_title", t.title)
                            .fluentPut("task_start_time", t.start.substring(0, 16))
                            .fluentPut("task_end_time", t.end.substring(0, 16)).fluentPut("task_type", type));
                }
            }
        }
        return TaskApi.ok(new JSONObject().fluentPut("TaskList", page(found, b)));
    }

    static <T> List<T> page(List<T> list, JSONObject b) {
        int per = Math.max(1, b.getIntValue("count_per_page"));
        int from = (Math.max(1, b.getIntValue("current_page")) - 1) * per;
        return new ArrayList<>(list.subList(Math.min(from, list.size()), Math.min(from + per, list.size())));
    }

    static String date(JSONObject b) {
        String date = b.getString("date");
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            throw TaskApi.refuse("日期格式不正确");
        }
        return date.substring(0, 10);
    }

    // ---------------------------------------------------------------- helpers

    /** A meeting; `others` are name, flag pairs of seed members (孙七 20150002, 周八 20150003, 张三 20150001). */
    static Meeting meeting(String sponsorName, String sponsorId, String title, String addr, String start, String end,
                           Object... others) {
        Meeting m = new Meeting();
        m.id = String.valueOf(nextId++);
        m.sponsorName = sponsorName;
        m.sponsorId = sponsorId;
        m.title = title;
        m.addr = addr;
        m.note = "";
        m.start = start;
        m.end = end;
        m.color = "ff70bcf7";
        m.created = BackendServer.now();
        for (int i = 0; i < others.length; i += 2) {
            String name = (String) others[i];
            String id = name.equals("张三") ? "20150001" : name.equals("孙七") ? "20150002" : "20150003";
            m.members.add(member(id, name, (Integer) others[i + 1]));
        }
        meetings.put(m.id, m);
        return m;
    }

    static JSONObject member(String id, String name, int flag) {
        return new JSONObject(true).fluentPut("user_id", id).fluentPut("user_name", name)
                .fluentPut("participate_flag", String.valueOf(flag));
    }

    static JSONObject memberOf(Meeting m, String user) {
        for (Object o : m.members) {
            if (((JSONObject) o).getString("user_id").equals(user)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** The user's answer to the meeting, or null when not invited. */
    static String flag(Meeting m, String user) {
        JSONObject me = memberOf(m, user);
        return me == null ? null : me.getString("participate_flag");
    }

    static JSONObject row(Meeting m) {
        return new JSONObject(true).fluentPut("conference_id", m.id).fluentPut("conference_title", m.title)
                .fluentPut("conference_addr", m.addr).fluentPut("conference_note", m.note)
                .fluentPut("conference_start_time", m.start).fluentPut("conference_end_time", m.end)
                .fluentPut("conference_bg_color", m.color).fluentPut("sponsor_user_id", m.sponsorId)
                .fluentPut("sponsor_user_name", m.sponsorName).fluentPut("conference_member", m.members)
                .fluentPut("is_cancelled", m.cancelled ? 1 : 0).fluentPut("conference_summary", m.summary)
                .fluentPut("create_time", m.created);
    }

    static Meeting find(String id) {
        Meeting m = id == null ? null : meetings.get(id);
        if (m == null) {
            throw TaskApi.refuse("会议不存在");
        }
        return m;
    }

    /** "yyyy-MM-dd HH:mm:ss" of a time of the day n days from today. */
    static String day(int n, String time) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, n);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " " + time + ":00";
    }

    /** "yyyy-MM-dd HH:mm:ss" of the minute n minutes ago. */
    static String ago(int minutes) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(System.currentTimeMillis() - minutes * 60_000L);
    }

    /** "yyyy-MM-dd HH:mm:ss" of a time of a day of the month `back` months before this one. */
    static String month(int back, int day, String time) {
        return TaskApi.month(back) + String.format("-%02d ", day) + time + ":00";
    }
}
