/*
 * Counts user actions per day and periodically uploads the totals. Counts are held in behaviorsMap
 * and mirrored to a database through DbOpHandlerThread messages. The constructor queues a load of
 * the stored rows, and mHandler merges the reply on the main thread and sets loadSuccess. Only
 * after that does addBehavior persist each change. A USE event by a logged-in user triggers
 * reportBehavior once UPLOAD_INTERVAL has passed since the persisted report_time. All map access
 * is synchronized on behaviorsMap.
 */
package com.mivabex.tang.report;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;
import com.mivabex.tang.db.table.Behavior;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.ReportBehaviorRequest;
import com.mivabex.tang.net.api.ResultResponse;

import common.utils.AppUtils;
import common.utils.DebugLog;
import common.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportManager {
	/**
	 * Eagerly created at class initialization, which immediately queues the database load.
	 */
	private static ReportManager mInstance=new ReportManager();
	private String PATH = Environment.getExternalStorageDirectory()+ "/mivabex/tang/crash/";
	/**
	 * Keyed by getKey, so the same code on different days gives separate entries.
	 */
	private  Map<String,Behavior> behaviorsMap=new HashMap<>();
	/**
	 * 12 × 60 × 60 × 1000 = 43,200,000 ms, which is twelve hours.
	 */
	private long UPLOAD_INTERVAL=12*60*60*1000;
	/**
	 * Time of the last successful upload, or of first launch, mirrored in the "report_time"
	 * preference.
	 */
	private long reportTime;
 	/**
 	 * Until true, addBehavior changes only memory and sends no insert or update to the database.
 	 */
 	boolean loadSuccess=false;
	/**
	 * Runs on the main looper and receives the asynchronous reply to the QUERY_BEHAVIOR load request.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DbOpType.QUERY_BEHAVIOR:
				synchronized (behaviorsMap) {
					DebugLog.v("tj","==============load");
					if(msg.obj!=null){
						List<Behavior> tmp=(List<Behavior>)msg.obj;
						for(Behavior model : tmp){
							if(behaviorsMap.containsKey(model.code)){
								// Counts taken before the load finished are added to the stored
								// row. For example, 2 in memory plus 3 stored gives 5, and the
								// stored object then replaces the in-memory one.
								model.count=behaviorsMap.get(model.code).count+model.count;
							}
							behaviorsMap.put(model.code, model);
						}
					}
					loadSuccess=true;
					// Only today's USE entry is written back with its merged count.
					String key=getKey(ReportCode.USE);
					Behavior model=behaviorsMap.get(key);
					if(model!=null){
						DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.UPDATE_BEHAVIOR, new DbOpParam(null, model)));
					}

				}
				break;
			default:break;
			}
		}
	};



	public ReportManager() {
		// The reply comes back asynchronously through mHandler, so calls made before it arrives
		// see an unloaded map.
		DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.QUERY_BEHAVIOR, new DbOpParam(mHandler,null)));
		reportTime= SharedPreferencesUtil.getInstance().getLong("report_time",-1);
		// On first run, "now" is stored, so the first upload can come no sooner than twelve hours
		// after first launch.
		if(reportTime==-1){
			reportTime=System.currentTimeMillis();
			SharedPreferencesUtil.getInstance().putLong("report_time",reportTime);
		}
	}
	
	public static ReportManager getInstance(){
		return mInstance;
	}
	
	public void reportCrash(){
		
	}
	
	/**
	 * Sends the counted behaviours as a JSON list of {code, count} on the report queue. Once the
	 * server has them they are dropped from the database (DELETE_BEHAVIOR) and from memory, and the next
	 * report is due UPLOAD_INTERVAL from now. A failure keeps everything for the next try.
	 */
	public void reportBehavior(){
		ReportBehaviorRequest request = new ReportBehaviorRequest(new Response.Listener<ResultResponse>() {
			@Override
			public void onResponse(ResultResponse response) {
				DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.DELETE_BEHAVIOR, new DbOpParam(null, null)));
				synchronized (behaviorsMap) {
					behaviorsMap.clear();
				}
				reportTime = System.currentTimeMillis();
				SharedPreferencesUtil.getInstance().putLong("report_time", reportTime);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}, new TypeToken<ApiResponse<ResultResponse>>() {
		}.getType());
		synchronized (behaviorsMap) {
			// Serialized under the lock so addBehavior cannot change counts mid-serialization.
			request.content = AppUtils.gson.toJson(behaviorsMap.values());
		}
		HttpRequestSender.getInstance().report(request);
	}
	
	public String getKey(String code){
		// Produces "<day start>_<code>", e.g. "<day start>_101" for USE.
		return AppUtils.getDayStart(System.currentTimeMillis())+"_"+code;
	}
	
	public void addBehavior(String code){
		String key=getKey(code);
		DebugLog.v("tj","==============key:"+key);

		synchronized (behaviorsMap)
		{
			// An existing key is sent as an UPDATE_BEHAVIOR and a new key as an INSERT_BEHAVIOR, both only
			// after loadSuccess.
			if(behaviorsMap.containsKey(key))
			{
				Behavior model=behaviorsMap.get(key);
				// The in-memory count is always bumped. Persisting it waits on loadSuccess.
				model.count=model.count+1;
				if(loadSuccess){
					DebugLog.v("tj","==============update:"+code);
					DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.UPDATE_BEHAVIOR, new DbOpParam(null, model)));
				}
			}
			else
			{
				Behavior model=new Behavior();
				model.code=key;
				model.count=1;
				behaviorsMap.put(key, model);
				if(loadSuccess){
					DebugLog.v("tj","==============insert:"+code);
					DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.INSERT_BEHAVIOR, new DbOpParam(null, model)));
				}
			}
		}
 		DebugLog.v("tj", AppUtils.gson.toJson(behaviorsMap));
		// Non-USE codes, and users without a token, stop here after counting.
		if(!code.equals(ReportCode.USE)||TextUtils.isEmpty(AccountManager.getInstance().getToken())){
			return;
		}
		// Compared with >=, so exactly twelve hours qualifies. reportTime only moves on success,
		// so after a failed upload every later USE retries.
		if((System.currentTimeMillis()-reportTime)>=UPLOAD_INTERVAL){
			reportBehavior();
 		}
		reportCrash();


	}
	

}
