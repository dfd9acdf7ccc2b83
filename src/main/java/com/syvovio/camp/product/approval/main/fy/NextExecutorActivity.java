/*
 * Lets the user pick one next executor for a workflow task and submits the approval with that
 * choice. onCreate reads the token from shared preferences, and the candidate executors, task id
 * and approve-node flag from the launching Intent. It turns each candidate into a NextExecutorItem
 * for NextExecutorAdapter and keeps the raw JSON of the chosen candidate in nextExecutors. The
 * confirm button passes that selection to applyApprove, which posts a JSON body to the approveUrl
 * endpoint and, on success, sets result code 200 and closes.
 */
package com.syvovio.camp.product.approval.main.fy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.utils.SysUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;

public class NextExecutorActivity extends Activity {
    private String token;

    private NextExecutorAdapter executorAdapter;
    private List<NextExecutorItem> executorList;

    /**
     * Holds zero or one element: the original JSON object of the selected candidate, not the
     * NextExecutorItem. The server therefore receives every field the candidate came with.
     */
    private JSONArray nextExecutors = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.approve_activity_nextexecutor);

        SharedPreferences httpHeaders = getSharedPreferences("Approval_Mobile_Shared", MODE_PRIVATE);
        // An empty token is used when none is stored, and the request still goes out with that
        // header.
        token = httpHeaders.getString("token", "");

        ListView lv_executor = (ListView) findViewById(R.id.lv_executor);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String executorStr = bundle.getString("executors");
        final boolean isApproveNode = bundle.getBoolean("isApproveNode");
        final String taskId = bundle.getString("taskId");
        // Kept final so the click listener can copy the chosen element. Its indexes line up with
        // executorList because the loop below adds one item per element, in order.
        final JSONArray executorArray = JSONArray.parseArray(executorStr);
        executorList = new LinkedList<NextExecutorItem>();
        for (int i = 0; i < executorArray.size(); i++) {
            JSONObject executorObj = executorArray.getJSONObject(i);
            JSONObject eo = executorObj.getJSONObject("Executor");
            // Each element needs an Executor object with a UserName. Only the name is shown, and
            // every item starts unselected.
            String executorName = eo.getString("UserName");
            NextExecutorItem executor = new NextExecutorItem(executorName, false);
            executorList.add(executor);
        }

        executorAdapter = new NextExecutorAdapter(getLayoutInflater(), executorList);

        lv_executor.setAdapter(executorAdapter);
        lv_executor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row position i indexes both executorList and executorArray. Tapping row 2 while
                // row 0 is selected ticks 2, unticks 0 and replaces nextExecutors with element 2.
                // Tapping row 2 again unticks it and leaves nextExecutors empty.
                NextExecutorItem executorItem = executorList.get(i);
                if (!executorItem.isSelected()) {
                    executorItem.setSelected(true);
                    for (int j = 0; j < executorList.size(); j++) {
                        if (j != i)
                            executorList.get(j).setSelected(false);
                    }
                    nextExecutors.clear();
                    nextExecutors.add(executorArray.get(i));
                } else {
                    executorItem.setSelected(false);
                    nextExecutors.clear();
                }

                // The adapter reads isSelected from these same list objects, so redrawing is
                // enough to show the new checkbox states.
                executorAdapter.notifyDataSetChanged();
            }
        });

        try {
            Button rb_agree = (Button) findViewById(R.id.rb_ok);
            rb_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a selection, only a prompt is shown. Otherwise the request is sent
                    // with approve status 1.
                    if (nextExecutors.size() < 1) {
                        Toast.makeText(NextExecutorActivity.this, "请选择下一步执行人！", Toast.LENGTH_LONG).show();
                    } else applyApprove(isApproveNode, 1, taskId, "同意", nextExecutors);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        Button rb_disagree = (Button) findViewById(R.id.rb_cancel);
        rb_disagree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes without calling setResult, so the caller receives RESULT_CANCELED rather
                // than 200.
                finish();
            }
        });
        //返回按钮
        Button iv_back = (Button) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sends the request asynchronously, passing 30000 to HttpUtils as its timeout. It reports the
     * outcome only through toasts and, on success, through the activity result.
     */
    private void applyApprove(boolean isApproveNode, int ApproveStatus, String taskId, String approveNote, JSONArray executors) {
        RequestParams params = new RequestParams();
        String contentType = "application/json;charset=UTF-8";
        params.addHeader("token", token);
        params.addHeader("Content-Type", contentType);
        JSONObject jb = new JSONObject();
        try {
            jb.put("IsApproveNode", isApproveNode);
            jb.put("ApproveStatus", ApproveStatus);
            jb.put("TaskId", taskId);
            jb.put("ApproveNote", approveNote);
            jb.put("FirstExecutors", executors);

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        byte[] jsonByte = jb.toString().getBytes();
        ByteArrayEntity arrayEntity = new ByteArrayEntity(jsonByte);
        params.setBodyEntity(arrayEntity);
        HttpUtils http = new HttpUtils(30000);
        http.send(HttpRequest.HttpMethod.POST, SysUtil.getProperty("approveUrl"), params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String response = responseInfo.result;
                // An empty body counts as a network error even though the HTTP call itself
                // succeeded.
                if (response.length() == 0) {
                    Toast.makeText(NextExecutorActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject rejson = JSONObject.parseObject(response);
                        // If IsSuccessful is missing, unboxing null throws. The catch below
                        // logs it and shows a message.
                        if (!rejson.getBoolean("IsSuccessful"))
                            Toast.makeText(NextExecutorActivity.this, "审批失败：\n\r" + rejson.get("Message"), Toast.LENGTH_LONG).show();
                        else {
                            Toast.makeText(NextExecutorActivity.this, "审批成功！", Toast.LENGTH_LONG).show();
                            // Result code 200 tells the launching screen in onActivityResult that
                            // the task was approved.
                            setResult(200);
                            finish();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        Toast.makeText(NextExecutorActivity.this, "接口异常：" + e2.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Transport failures land here with the library's message, and the screen stays
                // open so the user can try again.
                Toast.makeText(NextExecutorActivity.this, "接口异常：" + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
