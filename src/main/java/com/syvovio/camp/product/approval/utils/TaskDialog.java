/*
 * Shows a dialog that lets the user pick an approval action for a task, loads the next step's
 * candidate executors from the server for that action, and broadcasts the chosen action as JSON
 * within the app. onCreate builds the views, then LoadTask turns the task JSON into radio-button
 * options and preselects the first agree option. Each change of option calls getNextStepInfo,
 * which replaces the executor checkboxes and the shared executorMap. On submit, submitExecute
 * checks the input and fills Executejson, which onClick then sends out in a broadcast.
 */
package com.syvovio.camp.product.approval.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.syvovio.camp.R;
import com.syvovio.camp.common.utils.SysUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskDialog extends Dialog implements  View.OnClickListener {

    Context context;
    private Button btn_cancel,btn_submit;
    private EditText et_actionnote;
    private RadioGroup rg_taskname;
    /**
     * Options shown in rg_taskname, in the same order, so a radio button's child index is also its
     * index in this list.
     */
    private List<TaskBean> tasklist;
    private JSONArray alltasks;
    private JSONObject Executejson;
    int flag=0;
    /**
     * Index into tasklist of the selected option, or -1 while none is selected; submitExecute
     * refuses to build a request while it is negative.
     */
    private int task_position = -1;
    /**
     * Cleared after the first agree option is recorded, so task_position preselects only the first
     * one.
     */
    private boolean flag_position = true;
    private JSONArray Tasks,Executors;
    private boolean NeedSelectUser,IsMultiSelect,DefaultSelectAll,HasSameExecutor;
    private LinearLayout divider02;
    /**
     * Maps each executor's index in Executors, which is also its checkbox's child index in
     * ll_nextExecutors, to whether it is selected.
     */
    private Map<Integer,Boolean> executorMap;
    /**
     * Raised on every next-step request; callbacks that see a newer value drop their response, so
     * only the last chosen option updates the UI.
     */
    private int nextStepRequest;
    private LinearLayout ll_nextExecutors,ll_chooseExecutors,ll_loading,ll_loadfailed;
    private SharedPreferences sharedPreferences;
    private String NextNodeName;


    /**
     * Leaves alltasks null, so getTasksList ends in its catch block with an empty list and
     * submitting only shows the load-error toast.
     */
    public TaskDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    public TaskDialog(Context context, int themeResId, JSONArray alltasks) {
        super(context, themeResId);
        this.context = context;
        this.alltasks =  alltasks;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.approve_eiap_detail_taskdialog);
        // The token stored in these preferences is sent as a header on each next-step request.
        sharedPreferences = context.getSharedPreferences("Approval_Mobile_Shared", Context.MODE_PRIVATE);
        initView();
        // LoadTask needs the views that initView has just looked up.
        LoadTask();
    }

    private void initView(){
        btn_cancel = (Button)findViewById(R.id.btn_cancel);
        btn_submit = (Button)findViewById(R.id.btn_submit);
        et_actionnote = (EditText)findViewById(R.id.et_actionnote);
        rg_taskname = (RadioGroup)findViewById(R.id.rg_taskname);
        divider02 = (LinearLayout)findViewById(R.id.divider02);
        ll_nextExecutors = (LinearLayout)findViewById(R.id.ll_nextExecutors);
        ll_chooseExecutors = (LinearLayout)findViewById(R.id.ll_chooseExecutors);
        ll_loading = (LinearLayout)findViewById(R.id.ll_loading);
        ll_loadfailed = (LinearLayout)findViewById(R.id.ll_loadfailed);

        btn_cancel.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
    }


    /**
     * Builds tasklist from alltasks. A task of TaskType 0 gives one option with action value "0";
     * any other type gives an agree option ("1") and a disagree option ("2"). For example, [A type
     * 0, B type 1] gives [A, B agree, B disagree] and sets task_position to 1.
     */
    private void getTasksList(){
        tasklist = new ArrayList<>();
        try{
            Log.i("tag",alltasks.toString());
            for(int i=0;i<alltasks.size();i++){
                JSONObject task = alltasks.getJSONObject(i);
                if(task.getIntValue("TaskType") == 0){
                    TaskBean taskBean = new TaskBean();
                    taskBean.setTaskId(task.getString("TaskId"));
                    taskBean.setTaskName(task.getString("TaskName"));
                    taskBean.setTaskType(task.getIntValue("TaskType"));
                    taskBean.setActionValue("0");
                    tasklist.add(taskBean);
                }else{
                    TaskBean taskBean = new TaskBean();
                    taskBean.setTaskId(task.getString("TaskId"));
                    taskBean.setTaskName(task.getString("TaskName")+"："+"同意");
                    taskBean.setTaskType(task.getIntValue("TaskType"));
                    taskBean.setActionValue("1");
                    tasklist.add(taskBean);
                    // Records the index of the agree option that was just added, only for the
                    // first two-option task.
                    if(flag_position){
                        task_position = tasklist.size()-1;
                        flag_position = false;
                    }
                    TaskBean taskBean1 = new TaskBean();
                    taskBean1.setTaskId(task.getString("TaskId"));
                    taskBean1.setTaskName(task.getString("TaskName")+"："+"不同意");
                    taskBean1.setTaskType(task.getIntValue("TaskType"));
                    taskBean1.setActionValue("2");
                    tasklist.add(taskBean1);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds one radio button per option, checks the preselected one and fetches its next step. The
     * change listener is attached only afterwards, so this first check does not start a second
     * request.
     */
    private void LoadTask(){

        getTasksList();


        if(tasklist.size()>0){
            rg_taskname.setVisibility(View.VISIBLE);
            divider02.setVisibility(View.VISIBLE);
            for(int i=0;i<tasklist.size();i++){
                RadioButton rbitem = (RadioButton)getLayoutInflater().inflate(R.layout.approve_eiap_taskdialog_item_rb,null);
                rbitem.setText(tasklist.get(i).getTaskName());
                rg_taskname.addView(rbitem);
            }
        }
        if(task_position>-1){
            ((RadioButton)rg_taskname.getChildAt(task_position)).setChecked(true);
            getNextStepInfo(tasklist.get(task_position).getTaskId(),tasklist.get(task_position).getActionValue());
        }

        rg_taskname.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Scans every button rather than using checkedId, because the position in the
                // group is what matches tasklist.
                for(int i=0;i<rg_taskname.getChildCount();i++){
                    Log.i("tag",i+":"+((RadioButton)rg_taskname.getChildAt(i)).isChecked());
                    if(((RadioButton)rg_taskname.getChildAt(i)).isChecked()){
                        getNextStepInfo(tasklist.get(i).getTaskId(),tasklist.get(i).getActionValue());
                        task_position = i;
                    }
                }
            }
        });
    }
    /**
     * Asks the server what follows if TaskId is run with ActionValue, then rebuilds the executor
     * checkboxes. Submit stays hidden until the response decides whether this action may be sent
     * from here. Offline, only a toast is shown: submit stays hidden and executorMap stays empty.
     */
    private void getNextStepInfo(String TaskId,String ActionValue){
        btn_submit.setVisibility(View.GONE);
        executorMap = new HashMap<>();
        // The final copy lets the callbacks compare their own request number with the latest one.
        final int request = ++nextStepRequest;
        if(!NetWorkUtil.isConnect(context)){
            Toast.makeText(context,R.string.exception_network,Toast.LENGTH_SHORT).show();
        }else{
            ll_nextExecutors.removeAllViews();
            HttpUtils http = new HttpUtils();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("TaskId",TaskId);
            jsonObject.put("ActionValue",ActionValue);
            // The note is sent empty here; the user's text is only used when submitting.
            jsonObject.put("ActionNote","");
            RequestParams params = ToolUtils.getLoginJsonParams(jsonObject.toString());
            params.addHeader("token", sharedPreferences.getString("token", ""));
            http.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("eiap_getNextStepInfo"),params,
                    new RequestCallBack<String>() {

                        @Override
                        public void onStart() {
                            // onStart is not checked against the request counter, so every request
                            // shows the loading state.
                            ll_loading.setVisibility(View.VISIBLE);
                            ll_loadfailed.setVisibility(View.GONE);
                            ll_chooseExecutors.setVisibility(View.GONE);
                            super.onStart();
                        }

                        @Override
                        public void onFailure(HttpException arg0, String arg1) {
                            if(request!=nextStepRequest){
                                return;
                            }
                            ll_loading.setVisibility(View.GONE);
                            ll_loadfailed.setVisibility(View.VISIBLE);
                            ll_chooseExecutors.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> arg0) {
                            if(request!=nextStepRequest){
                                return;
                            }
                            ll_loading.setVisibility(View.GONE);
                            ll_loadfailed.setVisibility(View.GONE);
                            try{
                                JSONObject jo = JSONObject.parseObject(arg0.result);
                                Log.i("tag","NextStepInfo:"+jo);
                                LogUtils.i("NextStepInfo:"+jo);
                                NeedSelectUser = jo.getBooleanValue("NeedSelectUser");
                                NextNodeName = jo.getString("NextNodeName");
                                IsMultiSelect = jo.getBooleanValue("IsMultiSelect");
                                DefaultSelectAll = jo.getBooleanValue("DefaultSelectAll");
                                HasSameExecutor = jo.getBooleanValue("HasSameExecutor");
                                Tasks =  jo.getJSONArray("Tasks");
                                Executors =  jo.getJSONArray("Executors");

                                // The executor chooser is shown only when there is at least one
                                // candidate.
                                if(Executors!=null&&Executors.size()>0){
                                    ll_chooseExecutors.setVisibility(View.VISIBLE);
                                }

                                if(Tasks!=null){
                                    // Several next tasks without a shared executor cannot be
                                    // submitted here; the toast tells the user to do it on PC, and
                                    // submit and the chooser stay hidden.
                                    if(!HasSameExecutor&&Tasks.size()>1){
                                        Toast.makeText(context,"请在PC端执行该操作！",Toast.LENGTH_LONG).show();
                                        btn_submit.setVisibility(View.GONE);
                                        ll_chooseExecutors.setVisibility(View.GONE);
                                    }else{
                                        btn_submit.setVisibility(View.VISIBLE);
                                    }

                                }else{
                                    btn_submit.setVisibility(View.VISIBLE);
                                }

                                // Fills executorMap with one entry per executor, every entry true
                                // or every entry false according to DefaultSelectAll.
                                if(DefaultSelectAll){
                                    for(int i=0;i<Executors.size();i++){
                                        executorMap.put(i,true);
                                    }
                                }else{
                                    for(int i=0;i<Executors.size();i++){
                                        executorMap.put(i,false);
                                    }
                                }
                                // When a selection is required and there is exactly one candidate,
                                // that candidate is selected without asking.
                                if(NeedSelectUser&&Executors.size()==1){
                                    executorMap.put(0,true);
                                }

                                for(int i=0;i<Executors.size();i++){
                                    CheckBox cbitem = (CheckBox)getLayoutInflater().inflate(R.layout.approve_eiap_taskdialog_item_cb,null);
                                    cbitem.setText(Executors.getJSONObject(i).getJSONObject("Executor").getString("UserName"));
                                    // The checkbox states are set before chooseExecutors attaches
                                    // listeners, so these initial calls do not reach the
                                    // listeners.
                                    cbitem.setChecked(executorMap.get(i));
                                    ll_nextExecutors.addView(cbitem);
                                }
                                chooseExecutors();
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    });
        }
    }
    /**
     * Keeps executorMap and the checkboxes in step. In multi-select mode each toggle is recorded,
     * and then every box is redrawn from the map. In single-select mode a click clears the map,
     * selects only the clicked index and redraws. For example, clicking index 2 of three gives
     * {0:false, 1:false, 2:true}.
     */
    private void chooseExecutors(){
        if(IsMultiSelect){
            for(int i=0;i<ll_nextExecutors.getChildCount();i++){
                final int temp = i;
                ((CheckBox)ll_nextExecutors.getChildAt(i)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        executorMap.put(temp,((CheckBox)ll_nextExecutors.getChildAt(temp)).isChecked());
                        for(int j=0;j<ll_nextExecutors.getChildCount();j++){
                            ((CheckBox)ll_nextExecutors.getChildAt(j)).setChecked(executorMap.get(j));
                        }
                    }
                });
            }
        }else{
            for(int i=0;i<ll_nextExecutors.getChildCount();i++){
                final int temp = i;
                ((CheckBox)ll_nextExecutors.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for(int j=0;j<ll_nextExecutors.getChildCount();j++){
                            executorMap.put(j,false);
                        }
                        ((CheckBox)ll_nextExecutors.getChildAt(temp)).setChecked(true);
                        executorMap.put(temp,true);
                        for(int j=0;j<ll_nextExecutors.getChildCount();j++){
                            ((CheckBox)ll_nextExecutors.getChildAt(j)).setChecked(executorMap.get(j));
                        }
                    }
                });
            }
        }
    }
    /**
     * Fills Executejson with the selected option, the note and the next executors. It returns true
     * only when that object is complete; otherwise it shows a toast explaining why and returns
     * false.
     */
    private boolean submitExecute(){
        Executejson = new JSONObject();
        if(tasklist.size()==0){
            Toast.makeText(context,"加载数据出错！",Toast.LENGTH_SHORT).show();
        }else if(task_position<0){
            Toast.makeText(context,"请选择执行动作！",Toast.LENGTH_SHORT).show();
        }else{
            Executejson.put("TaskId",tasklist.get(task_position).getTaskId());
            Executejson.put("ActionValue",tasklist.get(task_position).getActionValue());
            // An empty note is allowed only for the agree action, which gets the agree text as its
            // note; any other action needs text.
            if(et_actionnote.getText().toString()==null||et_actionnote.getText().toString().equals("")){
                if(tasklist.get(task_position).getActionValue().equals("1")){
                    Executejson.put("ActionNote","同意");
                }else{
                    Toast.makeText(context,"请输入说明！",Toast.LENGTH_SHORT).show();
                    return false;
                }
            }else{
                // Notes longer than 200 characters are refused rather than cut short.
                if(et_actionnote.getText().toString().length()>200){
                    Toast.makeText(context,"处理意见请保持在200字以内！",Toast.LENGTH_SHORT).show();
                    return false;
                }else{
                    Executejson.put("ActionNote",et_actionnote.getText().toString());
                }
            }
            JSONArray NextExecutors=new JSONArray();
            // When a selection is needed, at least one map entry must be true. An empty map, for
            // example after an offline request, also fails this check.
            if(NeedSelectUser&&(!(executorMap.size()!=0&&executorMap.containsValue(true)))){
                Toast.makeText(context,"请选择执行人！",Toast.LENGTH_SHORT).show();
            }else{

                // Adds one entry per selected executor per next task. For example, two selected
                // executors and one task give two entries, and with Tasks null the array stays
                // empty.
                for(int i=0;i<executorMap.size();i++){
                    if(executorMap.get(i)){
                        for(int j=0;Tasks!=null&&j<Tasks.size();j++){
                            JSONObject Executor = Executors.getJSONObject(i);
                            // Strips the reference ids the response carried, so the entry holds
                            // only the task Key and the executor's user object.
                            Executor.remove("$id");
                            Executor.remove("TaskId");
                            String Key = Tasks.getJSONObject(j).getString("Key");
                            Executor.put("TaskId",Key);
                            Executor.getJSONObject("Executor").remove("$id");
                            Map<String ,Object> map = new HashMap<>();
                            map.put("TaskId",Key);
                            map.put("Executor",Executor.getJSONObject("Executor"));
                            // The same Executor object can appear in several entries. Serializing
                            // with circular-reference detection off and parsing the result again
                            // writes it out in full each time instead of as a "$ref" link.
                            String josn = JSON.toJSONString(map, SerializerFeature.DisableCircularReferenceDetect);
                            NextExecutors.add(JSONObject.parseObject(josn));
                        }
                    }
                }
                Executejson.put("NextExecutors",NextExecutors);
                Log.i("tag",Executejson.toString());
                return true;
            }
        }
        return false;
    }
    @Override
    public void onClick(View v) {
        // Limiting the intent to this app's package means only receivers in this app get the
        // broadcast.
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        switch (v.getId()){
            case R.id.btn_cancel:
                intent.setAction("TASK_DIALOG_CLICK_CANCLE_BUTTON");
                Log.i("tag","TASK_DIALOG_CLICK_CANCLE_BUTTON");
                context.sendBroadcast(intent);
                break;
            case R.id.btn_submit:
                // The submit broadcast goes out only when submitExecute has filled Executejson;
                // the dialog itself is not dismissed here.
                if(submitExecute()){
                    intent.setAction("TASK_DIALOG_CLICK_SUBMIT_BUTTON");
                    Log.i("tag","TASK_DIALOG_CLICK_SUBMIT_BUTTON");
                    Log.i("tag",Executejson.toString());
                    intent.putExtra("Executejson", Executejson.toString());
                    context.sendBroadcast(intent);
                }
                break;
            default:
                break;
        }

    }
    /**
     * One selectable option. taskId and actionValue are sent to the server, and taskName is the
     * label shown on the radio button.
     */
    class TaskBean{
        private String taskId;
        private String taskName;
        private int taskType;
        private String actionValue;

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getTaskName() {
            return taskName;
        }

        public void setTaskName(String taskName) {
            this.taskName = taskName;
        }

        public int getTaskType() {
            return taskType;
        }

        public void setTaskType(int taskType) {
            this.taskType = taskType;
        }

        public String getActionValue() {
            return actionValue;
        }

        public void setActionValue(String actionValue) {
            this.actionValue = actionValue;
        }
    }

}
