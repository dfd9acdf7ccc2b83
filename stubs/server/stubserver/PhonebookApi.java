// Stand-in for the phonebook part of the app's backend (the real one can't be had): the staff directory, the
// organisation structure, favourites and label groups, kept in memory.
package stubserver;

/*
 * Units (code name parent): D000 集团总部 10000000; D100 信息技术部, D200 财务共享中心, D300 人力资源部 under D000;
 * D110 软件开发组, D120 运维保障组, D130 测试组 under D100 (D130 is not in the shipped assets/PhoneBook.CHDB: a
 * refresh from `struct` brings it). Staff (PERNR name position unit): 20150001 张三 工程师 D100, 20150002 孙七 工程师
 * D100, 20150003 周八 专员 D300, 20150004 吴九 组长 D110, 20150005 郑十 工程师 D110, 20150006 David 顾问 D120,
 * 20150007 王小明 会计 D200. Favourites are the core's `favourites`. Label groups of 20150001: 1 项目组 (孙七, David),
 * 2 同事 (周八). A group holds at most 50 members; names are unique per owner.
 */

import static stubserver.BackendServer.Fail;
import static stubserver.BackendServer.arg;
import static stubserver.BackendServer.body;
import static stubserver.BackendServer.err;
import static stubserver.BackendServer.favourites;
import static stubserver.BackendServer.isEmpty;
import static stubserver.BackendServer.query;
import static stubserver.BackendServer.want;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PhonebookApi implements BackendServer.Area {
    static final int MAX_MEMBERS = 50;
    static PhonebookApi current;
    /** code → {name, parentid}, in display order. */
    final Map<String, String[]> units = new LinkedHashMap<>();
    /** PERNR → {SNAME, Postion, OU_CODE}. */
    final Map<String, String[]> staff = new LinkedHashMap<>();
    final List<Label> labels = new ArrayList<>();
    int nextLabel;

    static final class Label {
        int id;
        String owner, name;
        JSONArray members = new JSONArray();
    }

    /** The collectionIds of a user's favourites (test hook). */
    public static List<String> favouriteIds(String openId) {
        synchronized (BackendServer.LOCK) {
            List<String> ids = new ArrayList<>();
            for (Object f : favourites.getOrDefault(openId, new JSONArray())) {
                ids.add(((JSONObject) f).getString("collectionId"));
            }
            return ids;
        }
    }

    /** A user's label groups as get_labelgrouplist answers them (test hook). */
    public static String labelGroups(String openId) {
        synchronized (BackendServer.LOCK) {
            return current.labelList(openId).toString();
        }
    }

    @Override
    public void seed() {
        current = this;
        units.clear();
        staff.clear();
        labels.clear();
        nextLabel = 1;
        unit("D000", "集团总部", "10000000");
        unit("D100", "信息技术部", "D000");
        unit("D110", "软件开发组", "D100");
        unit("D120", "运维保障组", "D100");
        unit("D130", "测试组", "D100");
        unit("D200", "财务共享中心", "D000");
        unit("D300", "人力资源部", "D000");
        staff.put("20150001", new String[] {"张三", "工程师", "D100"});
        staff.put("20150002", new String[] {"孙七", "工程师", "D100"});
        staff.put("20150003", new String[] {"周八", "专员", "D300"});
        staff.put("20150004", new String[] {"吴九", "组长", "D110"});
        staff.put("20150005", new String[] {"郑十", "工程师", "D110"});
        staff.put("20150006", new String[] {"David", "顾问", "D120"});
        staff.put("20150007", new String[] {"王小明", "会计", "D200"});
        label("20150001", "项目组", "20150002", "20150006");
        label("20150001", "同事", "20150003");
    }

    void unit(String code, String name, String parent) {
        units.put(code, new String[] {name, parent});
    }

    Label label(String owner, String name, String... members) {
        Label l = new Label();
        l.id = nextLabel++;
        l.owner = owner;
        l.name = name;
        for (String m : members) {
            l.members.add(member(m, staff.get(m)[0]));
        }
        labels.add(l);
        return l;
    }

    static JSONObject member(String openId, String name) {
        return new JSONObject(true).fluentPut("openId", openId).fluentPut("name", name);
    }

    @Override
    public Object route(String head, String[] seg, HttpExchange ex) {
        String method = ex.getRequestMethod();
        if (head.startsWith("editLabel")) {
            want(method, "PUT");
            return editLabel(labelOf(null, head.substring("editLabel".length())), body(ex));
        }
        if (head.startsWith("deleteLabel") && seg.length == 3 && seg[1].equals("label")) {
            want(method, "POST");
            labels.remove(labelOf(head.substring("deleteLabel".length()), seg[2]));
            return new JSONObject().fluentPut("code", "200");
        }
        switch (head) {
            case "search":
                want(method, "GET");
                return search(query(ex));
            case "struct":
                want(method, "GET");
                return struct(query(ex).getOrDefault("oucode", ""));
            case "add_collect":
                want(method, "POST");
                return addCollect(arg(seg, 1), body(ex));
            case "cancel_collect":
                want(method, "POST");
                return cancelCollect(arg(seg, 1), arg(seg, 2));
            case "get_labelgrouplist":
                want(method, "GET");
                return labelList(arg(seg, 1));
            case "createLabel":
                want(method, "POST");
                return createLabel(body(ex));
            case "operate_label":
                want(method, "POST");
                return operateLabel(body(ex));
            default:
                return null;
        }
    }

    /** One page of the staff whose name or number holds `value`, of unit `oucode` when given; total as text. */
    Object search(Map<String, String> q) {
        String value = q.getOrDefault("value", "");
        String oucode = q.getOrDefault("oucode", "");
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page_num", "1")));
        int size = Math.max(1, Integer.parseInt(q.getOrDefault("curr_num", "20")));
        List<JSONObject> found = new ArrayList<>();
        for (Map.Entry<String, String[]> e : staff.entrySet()) {
            String[] p = e.getValue();
            if ((p[0].contains(value) || e.getKey().contains(value)) && (oucode.isEmpty() || oucode.equals(p[2]))) {
                found.add(new JSONObject(true).fluentPut("PERNR", e.getKey()).fluentPut("SNAME", p[0])
                        .fluentPut("Postion", p[1]).fluentPut("OU_CODE", p[2]).fluentPut("OU", units.get(p[2])[0]));
            }
        }
        JSONArray data = new JSONArray();
        data.addAll(found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size)));
        return new JSONObject(true).fluentPut("message",
                new JSONObject(true).fluentPut("total", String.valueOf(found.size())).fluentPut("Data", data));
    }

    /** The units under `oucode` (all of them when empty). */
    Object struct(String oucode) {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, String[]> e : units.entrySet()) {
            if (oucode.isEmpty() || under(e.getKey(), oucode)) {
                out.add(new JSONObject(true).fluentPut("code", e.getKey()).fluentPut("name", e.getValue()[0])
                        .fluentPut("parentid", e.getValue()[1]));
            }
        }
        return new JSONObject().fluentPut("message", out);
    }

    boolean under(String code, String top) {
        for (String c = code; units.containsKey(c); c = units.get(c)[1]) {
            if (c.equals(top)) {
                return true;
            }
        }
        return false;
    }

    Object addCollect(String openId, JSONObject b) {
        String id = b.getString("collectionId");
        if (isEmpty(id) || isEmpty(b.getString("collectionName"))) {
            throw new Fail(400, err("2000601", "缺少收藏的联系人"));
        }
        JSONArray list = favourites.computeIfAbsent(openId, k -> new JSONArray());
        int next = 1;
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.getJSONObject(i).getString("collectionId"))) {
                throw new Fail(400, err("2000602", "已收藏该联系人"));
            }
            next = Math.max(next, list.getJSONObject(i).getIntValue("id") + 1);
        }
        JSONObject f = new JSONObject(true).fluentPut("id", String.valueOf(next)).fluentPut("collectionId", id)
                .fluentPut("collectionName", b.getString("collectionName"))
                .fluentPut("collectionDpartment", b.getString("collectionDpartment"));
        list.add(f);
        return f;
    }

    Object cancelCollect(String openId, String id) {
        JSONArray list = favourites.getOrDefault(openId, new JSONArray());
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.getJSONObject(i).getString("collectionId"))) {
                return list.remove(i);
            }
        }
        throw new Fail(404, err("4040007", "未收藏该联系人"));
    }

    Object labelList(String openId) {
        JSONArray out = new JSONArray();
        for (Label l : labels) {
            if (l.owner.equals(openId)) {
                JSONArray content = new JSONArray();
                content.addAll(l.members.subList(0, Math.min(4, l.members.size())));
                out.add(new JSONObject(true).fluentPut("id", l.id).fluentPut("name", l.name)
                        .fluentPut("count", l.members.size()).fluentPut("content", content)
                        .fluentPut("allContent", l.members));
            }
        }
        return out;
    }

    Object createLabel(JSONObject b) {
        String owner = b.getString("openId");
        Label l = newLabel(owner, b.getString("name"));
        l.members = members(b.getJSONArray("content"));
        return new JSONObject().fluentPut("id", l.id);
    }

    Object editLabel(Label l, JSONObject b) {
        String name = b.getString("name");
        if (isEmpty(name)) {
            throw new Fail(400, des("2000702", "标签组名称不能为空"));
        }
        if (!name.equals(l.name) && named(l.owner, name) != null) {
            throw new Fail(400, des("2000701", "标签组名称已存在"));
        }
        JSONArray members = members(b.getJSONArray("content"));
        l.name = name;
        l.members = members;
        return new JSONObject().fluentPut("id", l.id);
    }

    /** Sets the contact's groups: "a" adds to, "d" removes from a group, "c" makes a new group with the contact. */
    Object operateLabel(JSONObject b) {
        String owner = b.getString("openId");
        JSONObject contact = member(b.getString("contactId"), b.getString("contactName"));
        JSONArray ops = b.getJSONArray("content");
        for (int i = 0; i < ops.size(); i++) {
            JSONObject op = ops.getJSONObject(i);
            if ("a".equals(op.getString("operate"))) {
                Label l = labelOf(owner, op.getString("label"));
                if (!l.members.contains(contact) && l.members.size() >= MAX_MEMBERS) {
                    throw new Fail(400, des("2000703", "标签组“" + l.name + "”人数已达上限"));
                }
            } else if ("c".equals(op.getString("operate")) && named(owner, op.getString("label")) != null) {
                throw new Fail(400, des("2000701", "标签组名称已存在"));
            }
        }
        for (int i = 0; i < ops.size(); i++) {
            JSONObject op = ops.getJSONObject(i);
            switch (String.valueOf(op.getString("operate"))) {
                case "a":
                    Label l = labelOf(owner, op.getString("label"));
                    if (!l.members.contains(contact)) {
                        l.members.add(contact);
                    }
                    break;
                case "d":
                    labelOf(owner, op.getString("label")).members.removeIf(m ->
                            contact.getString("openId").equals(((JSONObject) m).getString("openId")));
                    break;
                case "c":
                    newLabel(owner, op.getString("label")).members.add(contact);
                    break;
                default:
                    throw new Fail(400, des("2000704", "未知操作"));
            }
        }
        return new JSONObject().fluentPut("code", "200");
    }

    Label newLabel(String owner, String name) {
        if (isEmpty(owner) || isEmpty(name)) {
            throw new Fail(400, des("2000702", "标签组名称不能为空"));
        }
        if (named(owner, name) != null) {
            throw new Fail(400, des("2000701", "标签组名称已存在"));
        }
        return label(owner, name);
    }

    Label named(String owner, String name) {
        for (Label l : labels) {
            if (l.owner.equals(owner) && l.name.equals(name)) {
                return l;
            }
        }
        return null;
    }

    /** The group with this id (of this owner when given). */
    Label labelOf(String owner, String id) {
        for (Label l : labels) {
            if (String.valueOf(l.id).equals(id) && (owner == null || l.owner.equals(owner))) {
                return l;
            }
        }
        throw new Fail(404, des("4040008", "标签组不存在"));
    }

    static JSONArray members(JSONArray content) {
        if (content == null || content.isEmpty()) {
            throw new Fail(400, des("2000705", "请添加成员"));
        }
        if (content.size() > MAX_MEMBERS) {
            throw new Fail(400, des("2000703", "标签组人数已达上限"));
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < content.size(); i++) {
            out.add(member(content.getJSONObject(i).getString("openId"), content.getJSONObject(i).getString("name")));
        }
        return out;
    }

    /** A label failure in the shape the app reads: code and des. */
    static JSONObject des(String code, String text) {
        return new JSONObject(true).fluentPut("code", code).fluentPut("des", text);
    }
}
