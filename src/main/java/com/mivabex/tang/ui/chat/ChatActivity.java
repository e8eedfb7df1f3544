/*
 * Runs the chat screen for one order: it loads the order's stored messages from the database
 * thread, sends typed text and hold-to-talk voice recordings, and pulls older history from the
 * server on pull-down. Outgoing messages are added to the adapter first and then handed to
 * MessageManager; later send and upload callbacks find them again by their local_time. Voice
 * downloads report back through response, keyed by URL. Database replies arrive on mHandler, and
 * callbacks are registered in onCreate and unregistered in onDestroy.
 */
package com.mivabex.tang.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;
import com.mivabex.tang.data.MessageModel;
import com.mivabex.tang.data.SessionModel;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.GetHistoryMessgeListRequest;
import com.mivabex.tang.net.api.GetMessageListResponse;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.view.CustomMenu;
import com.mivabex.tang.view.CustomMenuItem;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MenuItemCallBack;
import com.mivabex.tang.view.ResizeRelativeLayout;
import com.mivabex.tang.view.ResizeRelativeLayout.OnResizeListener;
import com.mivabex.tang.view.TouchButton;

import common.audio.IRecordCallback;
import common.audio.PlayManager;
import common.audio.RecordManager;
import common.image.LoaderListener;
import common.utils.AppUtils;
import common.utils.DebugLog;
import common.utils.ToastUtil;
import common.view.pullrefresh.PullToRefreshBase;
import common.view.pullrefresh.PullToRefreshBase.OnRefreshListener;
import common.view.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ChatActivity extends BaseActivity implements OnClickListener,IRecordCallback,
		IMessagerCallback,LoaderListener<String>, MenuItemCallBack {

	private ResizeRelativeLayout rootView;
	
	private CustomTitleLayout title;

	public static String TAG = "message";

	public static String EXTRA_ORDER_ID = "order_id";

	/**
	 * Starts as the adapter's first data list; queryModel later points it at whatever list the
	 * adapter returns.
	 */
	private List<MessageModel> mData = new ArrayList<MessageModel>();

	private LinearLayout chatBottomLayout;

	// sendText
	private RelativeLayout sendTextLayout;
	private ImageView sendTextSwitch;
	private EditText sendTextContent;
	private Button sendTextBt;
	// audio
	private LinearLayout sendAudioLayout;
	private TouchButton sendAudioBt;
	private ImageView sendAudioSwitch;
	private RecordPopupWindow recordWindow;

	private MessageListAdapter mAdapter;
	private ListView mListView;
	private PullToRefreshListView mPullListView;

	/**
	 * Set on a press that starts recording and cleared after a delay once recording ends or is
	 * cancelled; while set, a new press is ignored.
	 */
	private boolean isRecord;

	private int order_id = 4278;

	/**
	 * The order id goes into the EXTRA_ORDER_ID extra, and onNewIntent reads it back.
	 */
	public static void show(Activity context, int order_id) {
		Intent intent = new Intent(context, ChatActivity.class);
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra(EXTRA_ORDER_ID, order_id);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_layout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// findViews must run before onNewIntent, because initView uses mPullListView, title and
		// mHandler's adapter, which findViews creates.
		findViews();
		onNewIntent(getIntent());
		MessageManager.getInstance().registerCallback(this);
		FileDownloadManager.getInstance().registerCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While this screen is in front, AppEnv.order_id holds its order; onPause sets it back to
		// -1.
		AppEnv.order_id = order_id;
		UnreadMessageManager.getInstance().read(order_id);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEnv.order_id = -1;
		// Clearing willPlay stops a download that finishes after the pause from starting playback
		// in response.
		List<MessageModel> messages = mAdapter.getDatas();
		for(MessageModel message : messages){
			message.willPlay = false;
		}
		PlayManager.getInstance().stop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent is stored first so that getIntent below reads it; a missing extra gives
		// order_id -1.
		setIntent(intent);
		order_id = getIntent().getIntExtra(EXTRA_ORDER_ID, -1);
		initView();
	}

	String fileName;

	String length;

	String phone;

	/**
	 * The number is kept in phone for onClick. The menu has two items, and the dial item carries
	 * the value 1. This activity is also the menu's MenuItemCallBack, and Obtain builds each
	 * item's view.
	 */
	public void startCall(String phone) {
		AppUtils.hideSoftInput(sendTextContent);
		this.phone = phone;
		CustomMenu menu = new CustomMenu(this, this);
		List<CustomMenuItem> itemList = new ArrayList<CustomMenuItem>();
		itemList.add(new CustomMenuItem("拨打:" + phone, 1));
		itemList.add(new CustomMenuItem("取消", 2));
		menu.setMenuList(itemList);
		menu.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MessageManager.getInstance().unRegisterCallback(this);
		FileDownloadManager.getInstance().unRegisterCallback(this);
	}

	private void initView() {
		// Asks the database thread for this order's stored messages. The reply reaches mHandler as
		// what QUERY_MESSAGE_LIST and replaces the adapter's list.
		DbOpHandlerThread.getInstance().sendMessage(
				DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.QUERY_MESSAGE_LIST, new DbOpParam(mHandler, Integer.valueOf(order_id))));

		// A pull-down does nothing but end the refresh when there is no account or its token is
		// empty, so history is requested only for a signed-in user.
		mPullListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(AccountManager.getInstance().getAccount() == null || TextUtils.isEmpty(AccountManager.getInstance().getAccount().getToken())){
					mPullListView.onPullDownRefreshComplete();
					return;
				}
				// The database thread answers with a message id under QUERY_FRIST_MESSAGE_ID, and that
				// id starts the history request.
				DbOpHandlerThread.getInstance().sendMessage(
						DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.QUERY_FRIST_MESSAGE_ID, new DbOpParam(mHandler, Integer.valueOf(order_id))));
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		
		// Tapping the title's middle jumps to the oldest loaded message at position 0.
		title.setMidClickListener(new OnClickListener() {
			public void onClick(View v) {
				mListView.setSelection(0);
			}
		});
		
		// This handler is set again here; unlike the one in findViews, it also hides the soft
		// keyboard.
		title.setLeftClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				AppUtils.hideSoftInput(sendTextContent);
			}
		});
		
	}

	private void findViews() {
		rootView=(ResizeRelativeLayout) findViewById(R.id.root);
		rootView.setOnResizeListener(new OnResizeListener() {
			@Override
			public void OnResize(final int w, final int h, final int oldw, final int oldh) {
				MainApplication.mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(h < oldh){
							mListView.setSelection(mAdapter.getCount() - 1);
						}
					}
				}, 200);
			}
		});
		title = (CustomTitleLayout) findViewById(R.id.title);
		title.setLeftClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		chatBottomLayout = (LinearLayout) findViewById(R.id.chat_bottom_layout);
		sendTextLayout = (RelativeLayout) findViewById(R.id.send_text_layout);
		sendTextSwitch = (ImageView) findViewById(R.id.send_text_switch);
		sendTextContent = (EditText) findViewById(R.id.send_text_content);
		sendTextBt = (Button) findViewById(R.id.send_text_bt);

		sendAudioLayout = (LinearLayout) findViewById(R.id.send_audio_layout);
		sendAudioSwitch = (ImageView) findViewById(R.id.send_audio_switch);
		sendAudioBt = (TouchButton) findViewById(R.id.send_audio_bt);

		mPullListView = (PullToRefreshListView) findViewById(R.id.list_view);
		// Only pull-down is used for loading history, so the footer loader is hidden and the
		// pull-up callback is empty.
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(false);
		mPullListView.getFooterLoadingLayout().setVisibility(View.GONE);
		mListView = mPullListView.getRefreshableView();
		mListView.setVerticalScrollBarEnabled(false);
		mAdapter = new MessageListAdapter(this);
		mListView.setAdapter(mAdapter);
		// The adapter gets mData as its first list; the database reply later resets it.
		mAdapter.setData(mData);
		sendTextBt.setOnClickListener(this);
		sendAudioBt.setOnClickListener(this);
		sendTextSwitch.setOnClickListener(this);
		sendAudioSwitch.setOnClickListener(this);
		recordWindow = new RecordPopupWindow(this, MainApplication.mLayoutInflater.inflate(R.layout.audio_record_popwindow, null),rootView);
		sendAudioBt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each event handled below also goes to recordWindow.processOnTouchEvent and is
				// reported as consumed. The exception is a press during an active recording, which
				// returns false before reaching the popup.
				boolean consumedEvent = true;
				DebugLog.v("touch", "==============action:" + event.getAction());
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A second press arrives while isRecord is still set, for example during the
					// one-second short-recording delay, and is refused.
					if(isRecord){
						return false;
					}
					isRecord=true;
					if(!recordWindow.isShowing()){
						recordWindow.show();
					}
					RecordManager.getInstance().startRecord(ChatActivity.this);
					sendAudioBt.setBackgroundResource(R.drawable.audio_record_bg_selected);
					sendAudioBt.setTextColor(Color.parseColor("#ffffff"));
					sendAudioBt.setText("松开 结束");
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					sendAudioBt.setBackgroundResource(R.drawable.send_text_content_bg);
					sendAudioBt.setTextColor(Color.parseColor("#ff2b65"));
					sendAudioBt.setText("按住 说话");
					// Recording stops only if the popup is up. recordWindow.isDelete decides
					// whether the clip is discarded, and RecordManager then calls onEnd or
					// onCancel.
					if(recordWindow != null && recordWindow.isShowing()){
						RecordManager.getInstance().stop(recordWindow.isDelete());
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					// A cancelled gesture first stops with discard set to true, then stops again
					// with the popup's delete flag.
					RecordManager.getInstance().stop(true);
					RecordManager.getInstance().stop(recordWindow.isDelete());
					sendAudioBt.setBackgroundResource(R.drawable.send_text_content_bg);
					sendAudioBt.setText("按住 说话");
					sendAudioBt.setTextColor(Color.parseColor("#ff2b65"));
					break;
				}
				// The popup sees every event so it can track the finger, for example to set its
				// delete state.
				recordWindow.processOnTouchEvent(event);
				return consumedEvent;
			}
		});

	}

	@Override
	public void onClick(View v) {
		if (v == sendTextBt) {

			// The field is cleared only after doSendText has read its text.
			doSendText();
			sendTextContent.setText("");

		} else if (v == sendAudioBt) {
		} else if (v == sendAudioSwitch) {

			sendAudioLayout.setVisibility(View.GONE);
			sendTextLayout.setVisibility(View.VISIBLE);
			sendTextContent.requestFocus();
			// The keyboard is shown 100 ms after requesting focus, giving the newly visible layout
			// time to take the focus.
			MainApplication.mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AppUtils.showSoftInput(sendTextContent);
				}
			}, 100);

		} else if (v == sendTextSwitch) {
			AppUtils.hideSoftInput(sendTextContent);
			sendAudioLayout.setVisibility(View.VISIBLE);
			sendTextLayout.setVisibility(View.GONE);
		}
		switch (v.getId()) {
		case 1:
			if (phone == null) {
				return;
			}
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ phone));
			startActivity(intent);
			return;
		default:
			break;
		}
	}

	/**
	 * Input is trimmed; blank input sends nothing.
	 */
	private void doSendText() {
		String message = AppUtils.getEdiTextWithTrim(sendTextContent);
		if (!TextUtils.isEmpty(message)) {

			MessageModel model = new MessageModel();
			model.message_type = MessageModel.MESSAGE_TYPE.TEXT;
			model.text_message = message;
			model.order_id = order_id;
			model.setStatus(MessageModel.STATUS.SENDING);
			// local_time is the key that onSendSuccess, onSendFail and the upload callbacks use to
			// find this model again.
			model.local_time = System.currentTimeMillis();

			mAdapter.addMessage(model);
			mListView.setSelection(mAdapter.getCount() - 1);
			// The model is already in the adapter before MessageManager sends it, so it shows at
			// once as SENDING. disposeMessageList is then run over the adapter's whole list.
			MessageManager.getInstance().sendMessage(model);
			MessageManager.getInstance().disposeMessageList(
					mAdapter.getDatas());
			DebugLog.v(TAG, "=====doSendText========:" + model.local_time);
		}
	}

	/**
	 * Voice messages start as UPLOADING, not SENDING. time is in whole seconds and is stored as
	 * both playTime and voice_time.
	 */
	private void doSendAudio(String fileName, int time) {
		MessageModel model = new MessageModel();
		model.message_type = MessageModel.MESSAGE_TYPE.AUDIO;
		model.playTime = time;
		model.voice_time = time;
		model.local_path = fileName;
		model.local_time = System.currentTimeMillis();
		model.setStatus(MessageModel.STATUS.UPLOADING);
		model.order_id = order_id;

		mAdapter.addMessage(model);
		mListView.setSelection(mAdapter.getCount() - 1);
		MessageManager.getInstance().sendMessage(model);
		MessageManager.getInstance().disposeMessageList(mAdapter.getDatas());
		DebugLog.v(TAG, "=====doSendAudio========:" + model.local_time);
	}

	@Override
	public void onStart(String audioName) {
		recordWindow.setStatus(RecordPopupWindow.STATUS.STATUS_RECORDING);
	}

	@Override
	public void updateMicAmplitude(float amplitude) {
		recordWindow.updateMicAmplitude(amplitude);
	}

	/**
	 * UI work is posted to the main handler. A recording shorter than one second shows
	 * STATUS_TIME_SHORT, is not sent, and keeps further recording blocked until isRecord is cleared
	 * one second later.
	 */
	@Override
	public void onEnd(final String audioName, final long length) {
		MainApplication.mHandler.post(new Runnable() {
			@Override
			public void run() {
				fileName = audioName;
				// recordings shorter than one second are discarded
				if (length < 1000) {
					recordWindow.setStatus(RecordPopupWindow.STATUS.STATUS_TIME_SHORT);
					MainApplication.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							isRecord=false;
							recordWindow.dismiss();
						}
					}, 1000);
				} else {
					// The cast applies to length before the division, so 2500 ms gives 2 seconds
					// and 1999 ms gives 1.
					doSendAudio(audioName, (int) length / 1000);
					recordWindow.dismiss();
					MainApplication.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							isRecord=false;
						}
					},200);
					
				}
			}
		});
	}

	@Override
	public void onCancel() {
		recordWindow.dismiss();
		// isRecord is cleared 200 ms after a cancel, the same delay as after a normal send.
		MainApplication.mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				isRecord=false;
			}
		},200);
	}

	@Override
	public void updateTime(int time) {
		recordWindow.updateTimeHint(time);
	}

	@Override
	public void onSendSuccess(MessageModel model) {
		// The update reaches the UI only when the matching model is still in the adapter and bound
		// to a view holder. A success also reruns disposeMessageList and redraws the list, which a
		// failure does not.
		MessageModel updateModel = queryModel(model.local_time);
		if (updateModel != null && updateModel.holder != null) {
			updateModel.holder.onSuccess();
			MessageManager.getInstance().disposeMessageList(mAdapter.getDatas());
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSendFail(MessageModel model) {
		MessageModel updateModel = queryModel(model.local_time);
		if (updateModel != null && updateModel.holder != null) {
			updateModel.holder.onFail();
		}
	}

	@Override
	public void onUploadSuccess(MessageModel model) {
		MessageModel updateModel = queryModel(model.local_time);
		if (updateModel != null && updateModel.holder != null) {
			updateModel.holder.onUploadSuccess();
		}
	}

	@Override
	public void onUploadFail(MessageModel model) {
		MessageModel updateModel = queryModel(model.local_time);
		if (updateModel != null && updateModel.holder != null) {
			updateModel.holder.onUploadFail();
		}
	}

	/**
	 * Returns the first message whose local_time equals the given value, or null. Two messages
	 * created in the same millisecond would both resolve to the first one.
	 */
	private MessageModel queryModel(long local_time) {
		mData=mAdapter.getDatas();
		MessageModel query = null;
		for (MessageModel model : mData) {
			if (model.local_time == local_time) {
				query = model;
				break;
			}
		}
		return query;
	}

	/**
	 * Text messages are skipped; a match needs a non-null voice_url equal to url. Returns null
	 * when nothing matches.
	 */
	private MessageModel queryModel(String url) {
		mData=mAdapter.getDatas();
		MessageModel query = null;
		for (MessageModel model : mData) {
			if (model.message_type != MessageModel.MESSAGE_TYPE.TEXT
					&& model.voice_url != null && model.voice_url.equals(url)) {
				query = model;
				break;
			}
		}
		return query;
	}

	@Override
	public void response(String resource, String tag) {
		DebugLog.v(FileDownloadManager.TAG, "ChatActivity result load url:" + tag + " file name:" + (resource==null?0:resource.hashCode()));
		if(!TextUtils.isEmpty(tag)){
			MessageModel model = queryModel(tag);
			if(model != null){
				model.setStatus(resource == null ? MessageModel.STATUS.DOWNLOAD_FAIL : MessageModel.STATUS.DOWNLOAD_SUCCESS);
				if(model.holder != null){
					if(resource == null){
						model.holder.onDownLoadFail();
					}else{
						model.holder.onDownLoadSuccess();
						if(model.willPlay){
							// Plays the downloaded file only if the user asked for this message
							// before it finished, as marked by willPlay.
							PlayManager.getInstance().play(FileDownloadManager.getInstance().getAudioPath(tag), model);
						}
					}
				}
				DebugLog.v(FileDownloadManager.TAG, "ChatActivity result load url:" + tag + " model is not null model.willPlay:" + model.willPlay);
			}
		}
	}
	
	@Override
	public void onReceive(Map<Integer, SessionModel> sessionMap) {
		// Only the session whose key equals order_id is used; the Integer key is unboxed, so
		// values are compared, not references. Sessions of other orders are ignored here.
		Iterator<Entry<Integer, SessionModel>> it = sessionMap.entrySet().iterator();  
		SessionModel model = null;
        while( it.hasNext() ) {  
            Entry<Integer, SessionModel> entry = it.next();  
            if(entry.getKey() == order_id){
            	model = entry.getValue();
            	break;
            }
        } 
		if(model != null && mAdapter != null){
			mAdapter.addMessages(model.message_list);
			MessageManager.getInstance().disposeMessageList(mAdapter.getDatas());
			mAdapter.notifyDataSetChanged();
			mListView.setSelection(mAdapter.getCount() - 1);
		}
	}

	/**
	 * id is the message id from the database thread's QUERY_FRIST_MESSAGE_ID reply, and it is sent
	 * as message_id. Both the success and error paths end the pull-down refresh.
	 */
	private void getHistoryMessageList(int id) {
		ErrorListener error = new ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
				// An APIError shows its own message; any other error goes to the generic network
				// check.
				if (error instanceof APIError){
					APIError apiError = (APIError) error;
					ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
				}else
					AppUtils.checkHttpResponseNetworkError(error);
				mPullListView.onPullDownRefreshComplete();
		    }
		};
		Listener<GetMessageListResponse> listener = new Listener<GetMessageListResponse>() {
	        @Override
	        public void onResponse(GetMessageListResponse response) {
	        	mPullListView.onPullDownRefreshComplete();
	        	if(response != null){
	        		if(response.message_list != null){
	        			for(MessageModel model : response.message_list){
	        				// Messages from history are marked with is_deal and is_read both set
	        				// to 1 before they are stored.
	        				model.is_deal = 1;
	        				model.is_read = 1;
	        			}
	        		}
	            	if(response.message_list != null && response.message_list.size() > 0){
	    				DbOpHandlerThread.getInstance().sendMessage(
	    						DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.INSERT_RECEIVE_MESSAGE_LIST, new DbOpParam(null, new ArrayList<MessageModel>(response.message_list))));
	    				Collections.sort(response.message_list, new Comparator<MessageModel>() {  
	    		            @Override  
	    		            public int compare(MessageModel lhs, MessageModel rhs) {  
	    		            	// Sorts by ascending id; for ids 12 and 9 the result is 3, so 9
	    		            	// goes first.
	    		            	return lhs.id - rhs.id;
	    		            }  
	    		        }); 
	            		mAdapter.addHistoryMessages(response.message_list);
	    				MessageManager.getInstance().disposeMessageList(mAdapter.getDatas());
	            		mAdapter.notifyDataSetChanged();
						// Selects position size-1; for example, a batch of 20 selects position 19.
						mListView.setSelection(response.message_list.size()-1);
	            	}else{
	            		// no older messages left on the server
	            		mPullListView.setPullRefreshEnabled(false);
	            	}
	        	}
	        }
	    };
	    GetHistoryMessgeListRequest request = new GetHistoryMessgeListRequest(listener,error,new TypeToken<ApiResponse<GetMessageListResponse>>(){}.getType());
	    request.order_id = order_id;
	    request.message_id = id;
	    HttpRequestSender.getInstance().send(request);
	}
	
	/**
	 * Created on the main thread during construction, so its no-argument constructor binds it to
	 * the main looper, and database replies are handled on the UI thread.
	 */
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
		 	switch(msg.what){
	    	 case DbOpType.QUERY_MESSAGE_LIST:
	    		 // locally stored messages of this order
	    		 List<MessageModel> modelList = (List<MessageModel>) msg.obj;
	    		 if(mAdapter != null){
	    			 // The stored list replaces the adapter's contents, and the view scrolls to
	    			 // the newest message.
	    			 mAdapter.resetMessages(modelList);
	    			 mListView.setSelection(mAdapter.getCount() - 1);
	    		 }
		    	break;
	    	 case DbOpType.QUERY_FRIST_MESSAGE_ID:
	    		 // message id to load older history from
	    		 int id = (Integer) msg.obj;
	    		 DebugLog.v("msgid", "" + id);
	    		 getHistoryMessageList(id);
	    		 break;
	    	 default:
	         break;
	    	 }
		}
		
	};

	@Override
	public View Obtain(CustomMenuItem item,
			LayoutInflater mLayoutInflater) {
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(18);
		tv.setTextColor(MainApplication.getContext().getResources().getColor(R.color.edit_text));
		tv.setText(item.getTitle());
		tv.setBackgroundResource(R.drawable.menu_item_bg);
		tv.setClickable(true);
		return tv;
	}

}
