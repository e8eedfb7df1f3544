/*
 * Moves chat messages between the database thread, the HTTP layer and registered UI callbacks.
 * Outgoing messages are first queued for storage on DbOpHandlerThread. Audio without a voice_url
 * is uploaded first, then the send request goes out, and each result updates the stored status and
 * is passed to every live callback. Incoming messages are fetched by getNewMessageList, grouped by
 * order_id, acknowledged per order and queued for storage. The database thread replies to the
 * main-looper handler, which leads to dealReceiveMessage. The single shared instance owns the
 * callback list, so callers reach it through getInstance.
 */
package com.mivabex.tang.ui.chat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.MultipartRequestParams;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AckModel;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;
import com.mivabex.tang.data.MessageModel;
import com.mivabex.tang.data.SessionModel;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.AckRequest;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.GetMessageListResponse;
import com.mivabex.tang.net.api.GetMessgeListRequest;
import com.mivabex.tang.net.api.ResultResponse;
import com.mivabex.tang.net.api.SendMessageRequest;
import com.mivabex.tang.net.api.SendMessageResponse;
import com.mivabex.tang.net.api.UploadFileRequest;
import com.mivabex.tang.notification.MivabexNotificationManager;

import common.utils.AppUtils;
import common.utils.DebugLog;
import common.utils.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class MessageManager
{
	/**
	 * Created eagerly. The constructor is private, so getInstance is the only way to reach it.
	 */
	private static MessageManager mInstance = new MessageManager();
	public static String TAG = "message";
	/**
	 * Callbacks are held weakly, so a registered screen can be garbage-collected without
	 * unregistering. Cleared entries stay in the list and are skipped whenever callbacks are
	 * notified.
	 */
	private List<WeakReference<IMessagerCallback>> messageCallback = new ArrayList<WeakReference<IMessagerCallback>>();
	private MessageManager()
	{

	}

	/**
	 * There is no duplicate check, so registering the same callback twice makes it fire twice for
	 * each event.
	 */
	public void registerCallback(IMessagerCallback callback)
	{
		WeakReference<IMessagerCallback> cb = new WeakReference<IMessagerCallback>(callback);
		messageCallback.add(cb);
	}

	/**
	 * Removes only the first entry that refers to this exact instance (identity, not equals). The
	 * break stops the loop before it can index past the shortened list. Cleared references are
	 * left in place.
	 */
	public void unRegisterCallback(IMessagerCallback callback)
	{
		int size = messageCallback.size();
		for (int i = 0; i < size; i++)
		{
			IMessagerCallback item = messageCallback.get(i).get();
			if (item != null)
			{
				if (item == callback)
				{
					messageCallback.remove(i);
					break;
				}
			}
		}
	}

	public static MessageManager getInstance()
	{
		return mInstance;
	}

	/**
	 * Stores the message as read with character TO, the value disposeMessageList treats as a sent
	 * message. A first attempt inserts a row (INSERT_SEND_MESSAGE), and a retry (has_try) only
	 * updates the stored status (UPDATE_MESSAGE_STATUS). AUDIO goes through the audio path and
	 * TEXT through the text path. Any other type is stored but never sent.
	 */
	public void sendMessage(MessageModel message)
	{
		message.is_read=1;
		message.character = MessageModel.SOURCE.TO;
		// The database write is queued before the network call starts, so the later status updates
		// from the deal methods refer to a message that has already been handed to the database
		// thread.
		if (!message.has_try)
		{
			DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.INSERT_SEND_MESSAGE, new DbOpParam(null, message)));
		}
		else
		{
			updateStatus(message);

		}
		if (message.message_type == MessageModel.MESSAGE_TYPE.AUDIO)
		{
			doSendAudioMessage(message);
		}
		else if (message.message_type == MessageModel.MESSAGE_TYPE.TEXT)
		{
			doSendTextMessage(message);
		}

	}

	/**
	 * Sends the final message request for both text and audio. On error the status becomes
	 * SEND_FIAL and on a non-null response it becomes SEND_SUCCESS, taking the server's id and
	 * create_time. A null response changes nothing, so the message keeps its current status.
	 */
	private void doSendTextMessage(final MessageModel message)
	{

		DebugLog.v(TAG, getClass().getSimpleName() + ":========doSendTextMessage :" + AppUtils.gson.toJson(message));
		Response.ErrorListener error = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (error instanceof APIError)
				{
					 final APIError apiError=(APIError) error;

					ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
					
				}
				else
				{
					AppUtils.checkHttpResponseNetworkError(error);
				}
				// The status is set on the shared model object before dealSendFail runs, so both
				// the queued database update and every callback see SEND_FIAL.
				message.setStatus(MessageModel.STATUS.SEND_FIAL);
				dealSendFail(message);
			}
		};
		Listener<SendMessageResponse> listener = new Listener<SendMessageResponse>()
		{
			@Override
			public void onResponse(SendMessageResponse response)
			{
				if(response!=null)
				{
					// The server's id and create_time replace the local values. disposeMessageList
					// later reads create_time for its time markers.
					message.id = response.id;
					message.create_time = response.create_time;
					message.setStatus(MessageModel.STATUS.SEND_SUCCESS);
					dealSendSuccess(message);
				}
				
			}
		};
		SendMessageRequest request = new SendMessageRequest(listener, error, new TypeToken<ApiResponse<SendMessageResponse>>()
		{
		}.getType());
		// The request carries only the type, order id, text and optional voice fields. For audio
		// the text goes out as an empty string even if text_message is set.
		request.message_type = message.message_type;
		request.order_id = message.order_id;
		if (message.message_type == MessageModel.MESSAGE_TYPE.AUDIO)
		{
			request.text_message = "";
		}
		else
		{
			request.text_message = message.text_message;
		}
		// The voice fields are copied only when present, so a text message leaves them at the
		// request's defaults.
		if (!TextUtils.isEmpty(message.voice_url))
		{
			request.voice_url = message.voice_url;
		}
		if (message.voice_time > 0)
		{
			request.voice_time = message.voice_time;
		}
		HttpRequestSender.getInstance().send(request);

	}

	/**
	 * Only queues a database update by order id. No network call or callback follows.
	 */
	public void updateRead(int order_id)
	{
		DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.UPDATE_MESSAGE_READ, new DbOpParam(null, order_id)));

	}

	public void updateDeal(int order_id)
	{
		DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.UPDATE_MESSAGE_DEAL, new DbOpParam(null, order_id)));
	}


	/**
	 * Called by sendMessage on a retry. The whole model is passed to the database thread.
	 */
	public void updateStatus(MessageModel message)
	{
		DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.UPDATE_MESSAGE_STATUS, new DbOpParam(null, message)));
	}

	Calendar c = Calendar.getInstance();

	/**
	 * Sets the time and day markers for a chat list. Both flags are reset first, and own messages
	 * (character TO) not yet sent are skipped, so they never move the anchors. A message shows its
	 * time when it is more than 5 minutes (300000 ms) after the last shown time. It also
	 * shows the day when it is outside 24 hours (86400000 ms) from the AppUtils.getDayStart value
	 * of the last day-marked message. A negative difference always starts a new marker. Example
	 * with the day starting at 00:00: 10:00 shows time and day, 10:03 shows nothing, 10:06 shows
	 * time only, and 09:00 the next day shows both.
	 */
	public void disposeMessageList(List<MessageModel> list)
	{
		// -1 means no anchor exists yet, so the first eligible message always shows both time and
		// day.
		long startTime = -1;
		long startShowDay = -1;
		c.clear();
		for (MessageModel messageModel : list)
		{
			messageModel.is_show_time = false;
			messageModel.is_show_month = false;
			// 这status不是成功的话就不用显示了。发送的
			if (messageModel.character == MessageModel.SOURCE.TO && messageModel.getStatus() != MessageModel.STATUS.SEND_SUCCESS)
			{
				continue;
			}
			long time = messageModel.create_time;

			// Inside both windows the message shows nothing and the anchors stay put. For example,
			// messages at 10:00, 10:04 and 10:08 show a time at 10:00 and 10:08 only, because
			// 10:04 does not move startTime.
			if (time - startTime <= 300000 && time - startTime >= 0 && time - startShowDay <= 86400000 && time - startShowDay >= 0)
			{
				continue;
			}
			else
			{
				if (startTime == -1)
				{
					messageModel.is_show_month = true;
					messageModel.is_show_time = true;
					startTime = time;
					startShowDay = AppUtils.getDayStart(time);
				}
				else
				{
					// （当前时间-上次的00:00）与，24小时做比较
					DebugLog.v("time", "" + (time - startShowDay) / 1440000);
					// Within 24 hours of the day anchor only the time shows and startShowDay
					// stays. A later day, or a time before the anchor, shows both and moves the
					// day anchor to the new message's day start.
					if (time - startShowDay < 86400000 && time - startShowDay >= 0)
					{
						messageModel.is_show_time = true;
						startTime = time;
					}
					else
					{
						messageModel.is_show_month = true;
						messageModel.is_show_time = true;
						startTime = time;
						startShowDay = AppUtils.getDayStart(time);
					}
				}
			}

		}
	}

	/**
	 * Audio with no voice_url has not been uploaded yet, so it goes through uploadAudioFile first.
	 * A retry after a successful upload already has the URL and goes straight to the send.
	 */
	private void doSendAudioMessage(final MessageModel message)
	{

		DebugLog.v(TAG, getClass().getSimpleName() + ":========doSendAudioMessage :" + AppUtils.gson.toJson(message));
		if (TextUtils.isEmpty(message.voice_url))
		{
			uploadAudioFile(message);
		}
		else
		{
			doSendTextMessage(message);
		}

	}

	/**
	 * On success the response body becomes voice_url, the status becomes UPLOAD_SUCESS and the
	 * send follows. On failure the status becomes UPLOAD_FAIL and nothing is sent.
	 */
	private void uploadAudioFile(final MessageModel message)
	{
		DebugLog.v(TAG, getClass().getSimpleName() + ":========uploadAudioFile :" + AppUtils.gson.toJson(message));
		Response.Listener<String> listener = new Response.Listener<String>()
		{

			@Override
			public void onResponse(String response)
			{
				message.voice_url = response;
				message.setStatus(MessageModel.STATUS.UPLOAD_SUCESS);
				// dealUploadSuccess queues the stored URL and status before the send starts, so a
				// later retry finds voice_url set and skips the upload.
				dealUploadSuccess(message);
				doSendTextMessage(message);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (error instanceof APIError)
				{

				}
				else
				{
					AppUtils.checkHttpResponseNetworkError(error);
				}
				message.setStatus(MessageModel.STATUS.UPLOAD_FAIL);
				dealUploadFail(message);
			}
		};
		MultipartRequestParams params = new MultipartRequestParams();
		// The upload reads the recorded file at local_path and sends the account token and a fixed
		// file_type as form fields.
		params.put("file", new File(message.local_path));
		params.put("token", AccountManager.getInstance().getToken());
		params.put("file_type", "voice");
		UploadFileRequest request = new UploadFileRequest(listener, errorListener, params);
		HttpRequestSender.getInstance().uploadFile(request);
	}

	private void dealSendFail(final MessageModel message)
	{
		DebugLog.v(TAG, getClass().getSimpleName() + ":========dealSendFail :" + AppUtils.gson.toJson(message));
		// The message is persisted (UPDATE_SEND_MESSAGE_SUCCESS) before the callbacks see it.
		// Entries whose callback has been collected are skipped.
		DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.UPDATE_SEND_MESSAGE_SUCCESS, new DbOpParam(null, message)));
		int size = messageCallback.size();
		for (int i = 0; i < size; i++)
		{
			IMessagerCallback callback = messageCallback.get(i).get();
			if (callback != null)
			{
				callback.onSendFail(message);
			}
		}
	}

	/**
	 * The stored update is queued before any callback is told. The size is read once, so the loop
	 * relies on no callback registering or unregistering while it runs.
	 */
	private void dealSendSuccess(final MessageModel message)
	{
		DebugLog.v(TAG, getClass().getSimpleName() + ":========dealSendSuccess :" + AppUtils.gson.toJson(message));
		DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.UPDATE_SEND_MESSAGE_SUCCESS, new DbOpParam(null, message)));
		int size = messageCallback.size();
		for (int i = 0; i < size; i++)
		{
			IMessagerCallback callback = messageCallback.get(i).get();
			if (callback != null)
			{
				callback.onSendSuccess(message);
			}
		}

	}

	/**
	 * Queues the failed upload status, then calls onUploadFail. No send request follows, so the
	 * message stays unsent until sendMessage is called again.
	 */
	private void dealUploadFail(final MessageModel message)
	{
		DebugLog.v(TAG, getClass().getSimpleName() + ":========dealUploadFail :" + AppUtils.gson.toJson(message));
		DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.UPDATE_UPLOAD_AUDIO_FAIL, new DbOpParam(null, message)));
		int size = messageCallback.size();
		for (int i = 0; i < size; i++)
		{
			IMessagerCallback callback = messageCallback.get(i).get();
			if (callback != null)
			{
				callback.onUploadFail(message);
			}
		}
	}

	private void dealUploadSuccess(final MessageModel message)
	{
		DebugLog.v(TAG, getClass().getSimpleName() + ":========dealUploadSuccess :" + AppUtils.gson.toJson(message));
		DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.UPDATE_UPLOAD_AUDIO_SUCCESS, new DbOpParam(null, message)));
		int size = messageCallback.size();
		for (int i = 0; i < size; i++)
		{
			IMessagerCallback callback = messageCallback.get(i).get();
			if (callback != null)
			{
				callback.onUploadSuccess(message);
			}
		}
	}

	/**
	 * Sessions for the order in AppEnv.order_id are not counted as unread and raise no
	 * notification. Every session, including that one, still reaches the callbacks. The unread
	 * count added for a session is its number of messages.
	 */
	private void dealReceiveMessage(Map<Integer, SessionModel> sessionMap)
	{
		Iterator<Entry<Integer, SessionModel>> it = sessionMap.entrySet().iterator();
		while (it.hasNext())
		{
			Entry<Integer, SessionModel> entry = it.next();
			if (AppEnv.order_id != entry.getKey())
			{
				UnreadMessageManager.getInstance().add(entry.getKey(), entry.getValue().message_list.size());
				MivabexNotificationManager.getInstance().sendMessageNotification(entry.getKey(),entry.getValue().message_list);
			}

		}
		int size = messageCallback.size();
		for (int i = 0; i < size; i++)
		{
			IMessagerCallback callback = messageCallback.get(i).get();
			if (callback != null)
			{
				callback.onReceive(sessionMap);
			}
		}
	}

	/**
	 * Handles the database thread's reply to the WIPE_MESSAGE_REPEAT store started in
	 * getNewMessageList. It regroups the returned list by order_id before handing it on through
	 * MainApplication.mHandler.
	 */
	private Handler handler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case DbOpType.WIPE_MESSAGE_REPEAT:
				// Anything other than a List in msg.obj is ignored. The grouping keeps list order,
				// so messages for orders 7, 7, 9 become session 7 with two messages and session 9
				// with one.
				if (msg.obj != null && msg.obj instanceof List)
				{
					final List<MessageModel> list = (List<MessageModel>) msg.obj;
					final Map<Integer, SessionModel> sessionMap = new HashMap<Integer, SessionModel>();
					for (MessageModel message : list)
					{
						if (sessionMap.containsKey(message.order_id))
						{
							SessionModel session = sessionMap.get(message.order_id);
							session.message_list.add(message);
						}
						else
						{
							SessionModel session = new SessionModel();
							session.order_id = message.order_id;
							session.message_list.add(message);
							sessionMap.put(message.order_id, session);
						}
					}
					// The session map is handed on through MainApplication.mHandler.post, so
					// dealReceiveMessage runs later on that handler's thread instead of inside
					// this handleMessage.
					MainApplication.mHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							dealReceiveMessage(sessionMap);

						}
					});
				}

				break;

			}
		}
	};

	public void getNewMessageList()
	{
		DebugLog.v(TAG, getClass().getSimpleName() + ":=========begin getNewMessageList===========");
		Response.ErrorListener error = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (error instanceof APIError)
				{
					final APIError apiError = (APIError) error;
					DebugLog.v(TAG, getClass().getSimpleName() + ":=========end getNewMessageList api error:" + apiError.getErrorMessage() + " code:" + apiError.getErrorCode());
				}
				else
				{
					DebugLog.v(TAG, getClass().getSimpleName() + ":=========end getNewMessageList  VolleyError:" + error.toString());
				}

			}
		};
		Listener<GetMessageListResponse> listener = new Listener<GetMessageListResponse>()
		{
			@Override
			public void onResponse(GetMessageListResponse response)
			{
				// A null or empty list is neither stored nor acknowledged.
				if (response != null && response.message_list != null && response.message_list.size() != 0)
				{
					DebugLog.v(TAG, getClass().getSimpleName() + ":=========end getNewMessageList  success:" + AppUtils.gson.toJson(response.message_list));
					// The handler passed in DbOpParam is where the database thread replies, which
					// leads to handleMessage and then to dealReceiveMessage. The acks below are
					// built from the raw server list, not from that reply.
					DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.WIPE_MESSAGE_REPEAT, new DbOpParam(handler, response.message_list)));
					final Map<Integer, SessionModel> sessionMap = new HashMap<Integer, SessionModel>();
					for (MessageModel message : response.message_list)
					{
						if (sessionMap.containsKey(message.order_id))
						{
							SessionModel session = sessionMap.get(message.order_id);
							session.message_list.add(message);
						}
						else
						{
							SessionModel session = new SessionModel();
							session.order_id = message.order_id;
							session.message_list.add(message);
							sessionMap.put(message.order_id, session);
						}
					}
					Iterator<Entry<Integer, SessionModel>> it = sessionMap.entrySet().iterator();
					ArrayList<AckModel> acks = new ArrayList<AckModel>();

					while (it.hasNext())
					{
						Entry<Integer, SessionModel> entry = it.next();
						// One ack per order, each carrying the value from that session's getMaxId
						// together with its order_id.
						int id = entry.getValue().getMaxId();
						final AckModel ack = new AckModel();
						ack.id = id;
						ack.order_id = entry.getValue().order_id;
						acks.add(ack);

					}
					if (acks.size() > 0)
					{
						sendAck(acks);
					}

				}
			}
		};
		GetMessgeListRequest request = new GetMessgeListRequest(listener, error, new TypeToken<ApiResponse<GetMessageListResponse>>()
		{
		}.getType());
		request.order_id_list = new int[] {};
		HttpRequestSender.getInstance().send(request);
	}

	/**
	 * Both outcomes are only logged. No retry is made, and the caller gets no result.
	 */
	private void sendAck(ArrayList<AckModel> acks)
	{
		DebugLog.v(TAG, getClass().getSimpleName() + ":========sendAck:" + AppUtils.gson.toJson(acks));
		Response.ErrorListener error = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (error instanceof APIError)
				{
					final APIError apiError = (APIError) error;
					DebugLog.v(TAG, getClass().getSimpleName() + ":========sendAck api error:" + apiError.toString());
				}
				else
				{
					DebugLog.v(TAG, getClass().getSimpleName() + ":========sendAck VolleyError:" + error.toString());
				}
			}
		};
		Listener<ResultResponse> listener = new Listener<ResultResponse>()
		{
			@Override
			public void onResponse(ResultResponse response)
			{
				DebugLog.v(TAG, getClass().getSimpleName() + ":========sendAck success");
			}
		};
		AckRequest request = new AckRequest(listener, error, new TypeToken<ApiResponse<ResultResponse>>()
		{
		}.getType());
		request.confirm = acks;
		HttpRequestSender.getInstance().send(request);
	}

}
