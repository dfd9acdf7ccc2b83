/*
 * Lists the devices bound to the current account and lets the user unbind one. loadData GETs
 * "device_bind" and writes the entry matching this device into the header text. Every other entry
 * goes into deviceList, which the DeviceInfoAdapter shows. Tapping a row opens a
 * DeviceManagePopupWindow; its delete button sends DELETE to "device_unbind" with that row's
 * device id appended, then reloads on success.
 */
package com.syvovio.camp.touchc.personal.detail;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class DeviceManageActivity extends BaseActivity {

    /**
     * The same list instance is handed to the adapter in onCreate and is later cleared and
     * refilled in place, so notifyDataSetChanged is enough to refresh the view.
     */
    private List<DeviceEntity> deviceList;
    @ViewInject(R.id.listview)
    ListView listview;
    @ViewInject(R.id.device_name)
    TextView device_name;
    /**
     * Index into deviceList of the last tapped row, read when delete is pressed. This device is
     * never added to the list, so every row is another device.
     */
    int curPosition;

    /**
     * Kept in a field so the anonymous click listener can dismiss the window it belongs to.
     */
    DeviceManagePopupWindow menuWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_device_manage);
        deviceList = new ArrayList<>();
        listview.setAdapter(new DeviceInfoAdapter(deviceList, context));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                curPosition = position;
                menuWindow = new DeviceManagePopupWindow(DeviceManageActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.btn_delete:
                                menuWindow.dismiss();
                                final CProgressDialog dialog = new CProgressDialog(context);
                                dialog.show();
                                HttpUtils httpUtils = SysUtil.getHttpUtils();
                                // No JSON content is passed; the device id travels in the URL
                                // instead.
                                RequestParams params = SysUtil.getJsonParams(null);
                                // The id is joined directly onto the configured URL, so that URL
                                // must end exactly where the id belongs.
                                httpUtils.send(HttpRequest.HttpMethod.DELETE,
                                        SysUtil.getUrl("device_unbind") + deviceList.get(curPosition).getDeviceId(),
                                        params, new RequestCallBack<String>() {
                                            @Override
                                            public void onFailure(HttpException exception, String message) {
                                                LogUtils.e(message, exception);
                                                dialog.dismiss();
                                                Toast.makeText(context, "请求数据失败，请稍后重试", Toast.LENGTH_SHORT)
                                                        .show();
                                            }

                                            @Override
                                            public void onSuccess(ResponseInfo<String> rsponse) {
                                                // The reload opens its own progress dialog, so this
                                                // one is closed first.
                                                dialog.dismiss();
                                                try {
                                                    loadData();
                                                } catch (Exception e) {
                                                    LogUtils.e(e.getMessage(), e);
                                                }
                                            }
                                        });
                                break;
                        }
                    }
                });
                // 显示窗口
                menuWindow.showAtLocation(
                        DeviceManageActivity.this.findViewById(R.id.main),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        // The first fetch runs after the adapter and listener are in place, so its results have
        // somewhere to appear.
        loadData();
    }

    /**
     * Fetches the bound devices and rebuilds deviceList. Each call shows a progress dialog that
     * both callbacks dismiss.
     */
    private void loadData() {
        HttpUtils httpUtils = SysUtil.getHttpUtils();

        // Plain request params, because a GET carries no JSON body.
        RequestParams params = SysUtil.getRequestParams();

        final CProgressDialog dialog = new CProgressDialog(context);
        dialog.show();
        httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("device_bind"), params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException exception, String message) {
                        LogUtils.e(message, exception);
                        dialog.dismiss();
                        Toast.makeText(context, "请求数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> result) {
                        try {
                            JSONArray deviceArray = JSONArray.parseArray(result.result);

                            LogUtils.i("设备绑定====" + deviceArray.toString());
                            // The list is cleared and the adapter notified before the loop, so old
                            // rows disappear even if parsing a later entry throws.
                            deviceList.clear();
                            ((DeviceInfoAdapter) listview.getAdapter()).notifyDataSetChanged();
                            for (int i = 0; i < deviceArray.size(); i++) {
                                // Each element is turned back into text and parsed as its own
                                // object before its fields are read.
                                JSONObject obj = JSONObject.parseObject(deviceArray.get(i).toString());
                                String time = obj.getString("time");
                                String deviceId = obj.getString("deviceId");
                                String phoneModel = obj.getString("phoneModel");
                                // With three entries of which one matches this device, the header
                                // shows the matching phone model and the list gets two rows. A
                                // missing deviceId throws here and stops the loop, keeping only
                                // the entries already added.
                                if (deviceId.equals(SysUtil.getDeviceId())) {
                                    device_name.setText(phoneModel);
                                }
                                else {
                                    DeviceEntity deviceEntity = new DeviceEntity(deviceId, phoneModel, time);
                                    deviceList.add(deviceEntity);
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.e(e.getMessage(), e);
                        } finally {
                            // Runs even after a parse error, so the dialog closes and the list
                            // shows whatever was added.
                            dialog.dismiss();
                            ((DeviceInfoAdapter) listview.getAdapter()).notifyDataSetChanged();
                        }
                    }
                });
    }

    @OnClick(R.id.navImgBack)
    public void onClickBack(View view) {
        finish();
    }
}
