// Stand-in for the finance cloud (FCA) workflow service of the app's backend (the real one can't be had): the
// to-dos of each DCHF_CLOUD user, their next steps and histories, kept in memory.
package stubserver;

/*
 * Every call needs the `token` header that fca_AccountLogon gave (else 401). To-dos of lisi (Id type task):
 * w1 付款单 t1 and w2 付款单 t2 in flow F1 at 部门审批, task group K1 (部门经理审批), batchable; w3 报销单 t3 in flow
 * F2, not executable on a phone. Agreeing sends a to-do to 财务审批 (王小明);
 * disagreeing to 退回拟稿人 (李四). An executed to-do leaves the list and its history gains the step.
 */

import static stubserver.BackendServer.Fail;
import static stubserver.BackendServer.fcaTokens;
import static stubserver.BackendServer.query;
import static stubserver.BackendServer.readBody;
import static stubserver.BackendServer.want;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class FcaApi implements BackendServer.Area {
    final List<JSONObject> works = new ArrayList<>();
    /** TaskId → the history of the to-do's document. */
    final Map<String, JSONArray> histories = new java.util.HashMap<>();

    @Override
    public void seed() {
        works.clear();
        histories.clear();
        work("w1", "T1", "付款单", "PAY-001", "F1", "付款审批流程", "【付款单】办公用品采购", "申请金额：1200.00；批准金额：1200.00", "t1", true);
        work("w2", "T1", "付款单", "PAY-002", "F1", "付款审批流程", "【付款单】差旅费", "申请金额：860.00", "t2", true);
        work("w3", "T2", "报销单", "EXP-001", "F2", "报销审批流程", "【报销单】培训费", "申请金额：300.00", "t3", false);
    }

    void work(String id, String type, String typeName, String entity, String flow, String flowName, String caption,
              String amount, String taskId, boolean executable) {
        works.add(new JSONObject(true).fluentPut("Id", id).fluentPut("Owner", "lisi").fluentPut("EntityTypeId", type)
                .fluentPut("EntityTypeName", typeName).fluentPut("EntityId", entity).fluentPut("FlowId", flow)
                .fluentPut("FlowName", flowName).fluentPut("NodeName", "部门审批").fluentPut("WorkCaption", caption)
                .fluentPut("OrganizationName", "财务共享中心").fluentPut("AmountNote", amount)
                .fluentPut("CreateTime", "2024-01-0" + (works.size() + 5) + "T15:00:00")
                .fluentPut("EntityDisplyUrl", BackendServer.BASE + "/web/fca_" + entity).fluentPut("IsCanExecute", executable)
                .fluentPut("TaskId", taskId).fluentPut("TaskName", "部门经理审批").fluentPut("BatchTaskId", "K" + flow.substring(1)));
        histories.put(taskId, new JSONArray());
        histories.get(taskId).add(new JSONObject(true).fluentPut("ExecutorName", "李四").fluentPut("TaskName", "拟稿")
                .fluentPut("Note", "提交").fluentPut("ExecuteTime", "2024-01-05T10:00:00").fluentPut("ElapsedTime", "1小时"));
    }

    @Override
    public Object route(String head, String[] seg, HttpExchange ex) {
        if (!head.startsWith("fca_") || head.equals("fca_AccountLogon")) {
            return null;
        }
        String user = fcaTokens.get(ex.getRequestHeaders().getFirst("token"));
        if (user == null) {
            throw new Fail(401, new JSONObject().fluentPut("Message", "认证失败，请重新登录"));
        }
        Map<String, String> q = query(ex);
        String method = ex.getRequestMethod();
        switch (head) {
            case "fca_GetAllByCurrentUser": {
                want(method, "POST");
                JSONObject b = BackendServer.body(ex);
                List<JSONObject> found = mine(user, b.getString("EntityTypeId"), b.getString("KeyValue"), null, null);
                int rows = Math.max(1, b.getIntValue("RowCount"));
                int from = Math.min(found.size(), (Math.max(1, b.getIntValue("StartPage")) - 1) * rows);
                JSONArray page = new JSONArray();
                for (JSONObject w : found.subList(from, Math.min(found.size(), from + rows))) {
                    page.add(toDo(w));
                }
                return new JSONObject(true).fluentPut("ToDoWorks", page)
                        .fluentPut("PagedInfo", new JSONObject().fluentPut("TotalRowCount", found.size()));
            }
            case "fca_GetToDoWorkSummaries": {
                want(method, "GET");
                Map<String, JSONObject> types = new java.util.LinkedHashMap<>();
                for (JSONObject w : mine(user, null, null, null, null)) {
                    JSONObject t = types.computeIfAbsent(w.getString("EntityTypeId"), k -> new JSONObject(true)
                            .fluentPut("$id", String.valueOf(types.size() + 1)).fluentPut("BusinessEntityTypeId", k)
                            .fluentPut("BusinessEntityTypeName", w.getString("EntityTypeName")).fluentPut("WorkCount", 0));
                    t.put("WorkCount", t.getIntValue("WorkCount") + 1);
                }
                return new JSONArray(new ArrayList<>(types.values()));
            }
            case "fca_GetBatchToDoWorkSummaries": {
                want(method, "GET");
                Map<String, JSONObject> groups = new java.util.LinkedHashMap<>();
                for (JSONObject w : mine(user, q.get("businessEntityTypeId"), null, null, null)) {
                    if (w.getBooleanValue("IsCanExecute")) {
                        JSONObject g = groups.computeIfAbsent(w.getString("FlowId") + w.getString("BatchTaskId"),
                                k -> new JSONObject(true).fluentPut("$id", String.valueOf(groups.size() + 1))
                                        .fluentPut("BusinessFlowId", w.getString("FlowId"))
                                        .fluentPut("BusinessFlowName", w.getString("FlowName"))
                                        .fluentPut("NodeName", w.getString("NodeName"))
                                        .fluentPut("TaskName", w.getString("TaskName"))
                                        .fluentPut("TaskId", w.getString("BatchTaskId")).fluentPut("WorkCount", 0));
                        g.put("WorkCount", g.getIntValue("WorkCount") + 1);
                    }
                }
                return new JSONArray(new ArrayList<>(groups.values()));
            }
            case "fca_GetBatchWorkItems": {
                want(method, "GET");
                JSONArray out = new JSONArray();
                for (JSONObject w : mine(user, null, null, q.get("businessFlowId"), q.get("taskId"))) {
                    out.add(new JSONObject(true).fluentPut("ToDoWork", toDo(w)).fluentPut("NextNodeInfo", nextStep(w, "1")));
                }
                return out;
            }
            case "fca_GetWorkflowHistories":
                want(method, "GET");
                return new JSONObject().fluentPut("Histories", histories.getOrDefault(q.get("taskId"), new JSONArray()));
            case "fca_GetNextStepInfo": {
                want(method, "POST");
                JSONObject b = BackendServer.body(ex);
                return nextStep(task(user, b.getString("TaskId")), b.getString("ActionValue"));
            }
            case "fca_ExecuteWorkflow":
                want(method, "POST");
                return execute(user, BackendServer.body(ex));
            case "fca_BatchExecuteWorks": {
                want(method, "POST");
                JSONArray items = JSON.parseArray(new String(readBody(ex), StandardCharsets.UTF_8));
                int done = 0;
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i).fluentPut("ActionValue", "1").fluentPut("ActionNote", "同意");
                    if (execute(user, item).getBooleanValue("IsSuccessful")) {
                        done++;
                    }
                }
                return result(done == items.size(), done == items.size() ? "批量审批成功" + done + "条！"
                        : "成功" + done + "条，失败" + (items.size() - done) + "条！");
            }
            default:
                throw new Fail(404, new JSONObject().fluentPut("Message", "接口不存在"));
        }
    }

    List<JSONObject> mine(String user, String type, String key, String flow, String batchTask) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject w : works) {
            if (w.getString("Owner").equals(user) && (type == null || type.isEmpty() || type.equals(w.getString("EntityTypeId")))
                    && (key == null || w.getString("WorkCaption").contains(key))
                    && (flow == null || flow.equals(w.getString("FlowId")))
                    && (batchTask == null || batchTask.equals(w.getString("BatchTaskId")))) {
                out.add(w);
            }
        }
        return out;
    }

    JSONObject task(String user, String taskId) {
        for (JSONObject w : mine(user, null, null, null, null)) {
            if (w.getString("TaskId").equals(taskId)) {
                return w;
            }
        }
        throw new Fail(404, new JSONObject().fluentPut("Message", "待办不存在"));
    }

    static JSONObject toDo(JSONObject w) {
        JSONObject t = new JSONObject(true);
        t.putAll(w);
        t.remove("Owner");
        t.remove("FlowId");
        t.remove("BatchTaskId");
        t.put("IsCanExecute", w.getBooleanValue("IsCanExecute"));
        return t;
    }

    /** Where agreeing ("1") or disagreeing sends the to-do, and who may take it there. */
    static JSONObject nextStep(JSONObject w, String action) {
        JSONArray executors = new JSONArray();
        String[][] people = "1".equals(action) ? new String[][] {{"王小明", "财务共享中心"}}
                : new String[][] {{"李四", "财务共享中心"}};
        for (int i = 0; i < people.length; i++) {
            executors.add(new JSONObject(true).fluentPut("$id", String.valueOf(i + 2)).fluentPut("TaskId", "n" + w.getString("TaskId"))
                    .fluentPut("Executor", new JSONObject(true).fluentPut("$id", String.valueOf(i + 10))
                            .fluentPut("UserName", people[i][0]).fluentPut("OrganizationName", people[i][1])));
        }
        return new JSONObject(true).fluentPut("NeedSelectUser", true)
                .fluentPut("NextNodeName", "1".equals(action) ? "财务审批" : "退回拟稿人").fluentPut("IsMultiSelect", false)
                .fluentPut("DefaultSelectAll", false).fluentPut("HasSameExecutor", true)
                .fluentPut("Tasks", JSON.parseArray("[{\"Key\":\"n" + w.getString("TaskId") + "\"}]"))
                .fluentPut("Executors", executors).fluentPut("Status", "");
    }

    /** Runs one step: a next executor is needed, and only one may be named. */
    JSONObject execute(String user, JSONObject b) {
        JSONObject w = task(user, b.getString("TaskId"));
        if (!w.getBooleanValue("IsCanExecute")) {
            return result(false, "该单据请在PC上处理！");
        }
        JSONArray next = b.getJSONArray("NextExecutors");
        if (next == null || next.isEmpty()) {
            return result(false, "请选择下一步执行人！");
        }
        if (next.size() > 1) {
            return result(false, "只能选择一个执行人！");
        }
        works.remove(w);
        histories.get(w.getString("TaskId")).add(new JSONObject(true).fluentPut("ExecutorName", "李四")
                .fluentPut("TaskName", w.getString("TaskName")).fluentPut("Note", b.getString("ActionNote"))
                .fluentPut("ExecuteTime", BackendServer.now()).fluentPut("ElapsedTime", "0小时"));
        return result(true, ("1".equals(b.getString("ActionValue")) ? "已同意，送" : "已退回，送")
                + next.getJSONObject(0).getJSONObject("Executor").getString("UserName") + "处理");
    }

    static JSONObject result(boolean ok, String message) {
        return new JSONObject(true).fluentPut("Message", message).fluentPut("IsSuccessful", ok);
    }
}
