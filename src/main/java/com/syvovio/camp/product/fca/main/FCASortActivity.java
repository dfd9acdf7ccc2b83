/*
 * Shows categories fetched from the server under a fixed all-categories entry, and returns the
 * tapped entry's type id and name with result code 2. onCreate seeds the list with that entry and
 * then calls LoadSort. LoadSort checks connectivity and sends a GET request carrying the stored
 * token header. It parses the JSON array into beans added after the first entry, and writes the
 * sum of their WorkCount values into entry 0. The progress bar is shown while loading and hidden
 * on each outcome: no network, request failure, or response handled.
 */
package com.syvovio.camp.product.fca.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.fca.bean.FCASortBean;
import com.syvovio.camp.product.approval.utils.NetWorkUtil;
import com.syvovio.camp.product.fca.utils.ToolUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class FCASortActivity extends BaseActivity {
	@ViewInject(R.id.iv_back)
	private ImageView back;
	@ViewInject(R.id.fca_sort_list)
	private ListView sort_listview;
	private SortAdapter sortadapter;
	@ViewInject(R.id.ll_fca_sort_progressbar)
	private LinearLayout ll_progressbar;
	/**
	 * Private preferences from which the request token is read.
	 */
	private SharedPreferences sharedPreferences;
	
	private List<FCASortBean> list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fca_sort);
		sharedPreferences = this.getSharedPreferences("FCA_Mobile_Shared", MODE_PRIVATE);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FCASortActivity.this.finish();
			}
		});
		// The synthetic first row has an empty type id, so picking it returns "" as EntityTypeId.
		// Its count starts at "0" and becomes the total once a response is parsed.
		FCASortBean sortAll=new FCASortBean();
		sortAll.setId("");
		sortAll.setBusinessEntityTypeName("全部分类");
		sortAll.setBusinessEntityTypeId("");
		sortAll.setWorkCount("0");
		list=new ArrayList<FCASortBean>();
		list.add(sortAll);
		// The request is asynchronous, so the list view gets no adapter until onSuccess runs.
		LoadSort();
		sort_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the same list the adapter shows, so row 0 is always the
				// all-categories entry.
				LogUtils.i("分类EntityTypeId："+list.get(position).getBusinessEntityTypeId());
				Intent intent = new Intent();
				intent.putExtra("EntityTypeId", list.get(position).getBusinessEntityTypeId());
				intent.putExtra("EntityTypeName", list.get(position).getBusinessEntityTypeName());
				setResult(2, intent);
				FCASortActivity.this.finish();
			}
		});
		
	}
	
	
	
	private void LoadSort(){
		ll_progressbar.setVisibility(View.VISIBLE);
		// With no connection no request is sent and no adapter is set, so not even the
		// all-categories row appears.
		if (!NetWorkUtil.isConnect(FCASortActivity.this)) {
			ll_progressbar.setVisibility(View.GONE);
			Toast.makeText(FCASortActivity.this, "网络不给力，请检查网络连接！", Toast.LENGTH_SHORT).show();
		}else{
			HttpUtils httpUtils=new HttpUtils();
			RequestParams params=ToolUtils.getParams();
			// An empty token is sent when none is stored.
			params.addHeader("token", sharedPreferences.getString("token", ""));
			httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("fca_GetToDoWorkSummaries"),params,new RequestCallBack<String>() {
				
				@Override
				public void onFailure(HttpException error, String msg) {
					LogUtils.i("获取分类失败");
					error.printStackTrace();
					// 400 and 401 show a category-load failure message; any other code shows a
					// server-access failure message.
					if(error.getExceptionCode()==400||error.getExceptionCode()==401){
						Toast.makeText(FCASortActivity.this, "获取分类失败！", Toast.LENGTH_SHORT).show();
						ll_progressbar.setVisibility(View.GONE);
					}else{
						Toast.makeText(FCASortActivity.this, "服务器访问失败！", Toast.LENGTH_SHORT).show();
						ll_progressbar.setVisibility(View.GONE);
					}
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try{
						String result=response.result;
						LogUtils.i("分类:"+result);
						JSONArray jsonArray=JSONArray.parseArray(result);
						int totalnum=0;
						// Each element becomes a bean, and its WorkCount is parsed and summed. For
						// example, counts "3" and "5" put "8" on row 0. If a WorkCount is not
						// numeric, the earlier beans stay added but row 0 keeps "0".
						for(int i=0;i<jsonArray.size();i++){
							JSONObject object=jsonArray.getJSONObject(i);
							FCASortBean sortBean=new FCASortBean();
							sortBean.setId(object.getString("$id"));
							sortBean.setBusinessEntityTypeId(object.getString("BusinessEntityTypeId"));
							sortBean.setBusinessEntityTypeName(object.getString("BusinessEntityTypeName"));
							sortBean.setWorkCount(object.getString("WorkCount"));
							totalnum+=Integer.parseInt(object.getString("WorkCount"));
							list.add(sortBean);
						}
						list.get(0).setWorkCount(totalnum+"");
						
					}catch(Exception e){
						Toast.makeText(FCASortActivity.this, "获取分类失败！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					// The adapter is set after the try block, so whatever was parsed is still
					// shown after a parse error, at least the all-categories row.
					sortadapter=new SortAdapter(list, context);
					sort_listview.setAdapter(sortadapter);
					ll_progressbar.setVisibility(View.GONE);
					((SortAdapter)sort_listview.getAdapter()).notifyDataSetChanged();
				}
			});
		}
	}
	
	
	/**
	 * Shows each category's type name plus a line with its current work count.
	 */
	private class SortAdapter extends BaseAdapter{

		List<FCASortBean> list;
		Context context;
		
		
		public SortAdapter(List<FCASortBean> list, Context context) {
			super();
			this.list = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView==null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.fca_listitem_sort, null);
				holder.sort=(TextView)convertView.findViewById(R.id.fca_sort_name);
				holder.num=(TextView)convertView.findViewById(R.id.fca_sort_num);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.sort.setText(list.get(position).getBusinessEntityTypeName());
			holder.num.setText("当前数据数："+list.get(position).getWorkCount());
			
			
			return convertView;
		}
		
		class ViewHolder{
			private TextView sort;
			private TextView num;
		}
	}
}
