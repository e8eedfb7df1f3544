package com.mivabex.tang.ui.chat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;
import com.mivabex.tang.data.UnReadModel;
import com.mivabex.tang.notification.MivabexNotificationManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unread chat message counts per order, keyed by order id. The counts are loaded once from the
 * message table (QUERY_MESSAGE_UNREAD) when the manager is first used, then kept up to date by add
 * (new messages arrived) and read (the chat of an order was opened). Every change reaches the
 * registered callbacks on the main thread.
 *
 * The instance is also the lock for the map: getUnreadList hands out the live map, and
 * DbOpHandlerThread op QUERY_WAITING_MESSAGE_UNREAD reads it on the DB thread inside synchronized
 * on this instance.
 */
public class UnreadMessageManager {

	private static UnreadMessageManager mInstance = new UnreadMessageManager();

	private Map<Integer, UnReadModel> unreadMap = new HashMap<Integer, UnReadModel>();

	/**
	 * Weak references, as in MessageManager, so a screen that never unregisters is not kept
	 * alive.
	 */
	private List<WeakReference<INewMessageCallback>> callbacks = new ArrayList<WeakReference<INewMessageCallback>>();

	/**
	 * Takes the DB thread's QUERY_MESSAGE_UNREAD reply (a List of UnReadModel) on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DbOpType.QUERY_MESSAGE_UNREAD:
				if (msg.obj != null && msg.obj instanceof List) {
					@SuppressWarnings("unchecked")
					List<UnReadModel> list = (List<UnReadModel>) msg.obj;
					// The table already holds every message that add() counted, so the loaded
					// counts replace the ones in memory.
					synchronized (UnreadMessageManager.this) {
						unreadMap.clear();
						for (UnReadModel model : list) {
							unreadMap.put(model.order_id, model);
						}
					}
					notifyChange();
				}
				break;
			default:
				break;
			}
		}
	};

	private UnreadMessageManager() {
		DbOpHandlerThread.getInstance().sendMessage(
				DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.QUERY_MESSAGE_UNREAD, new DbOpParam<Integer>(handler, 0)));
	}

	public static UnreadMessageManager getInstance() {
		return mInstance;
	}

	public void registerCallback(INewMessageCallback callback) {
		callbacks.add(new WeakReference<INewMessageCallback>(callback));
	}

	/**
	 * Removes the first live entry that is the same object.
	 */
	public void unRegisterCallback(INewMessageCallback callback) {
		int size = callbacks.size();
		for (int i = 0; i < size; i++) {
			INewMessageCallback item = callbacks.get(i).get();
			if (item != null && item == callback) {
				callbacks.remove(i);
				break;
			}
		}
	}

	/**
	 * The chat of orderId is open: its messages are marked read in the table (UPDATE_MESSAGE_READ),
	 * its count is dropped and its chat notifications are cleared.
	 */
	public void read(int orderId) {
		MessageManager.getInstance().updateRead(orderId);
		synchronized (this) {
			unreadMap.remove(orderId);
		}
		MivabexNotificationManager.getInstance().clearMessageNotication(orderId);
		notifyChange();
	}

	/**
	 * count new messages arrived for orderId while its chat was not open.
	 */
	public void add(int orderId, int count) {
		synchronized (this) {
			UnReadModel model = unreadMap.get(orderId);
			if (model == null) {
				model = new UnReadModel();
				model.order_id = orderId;
				unreadMap.put(orderId, model);
			}
			model.count += count;
		}
		notifyChange();
	}

	/**
	 * Null when the order has no unread messages.
	 */
	public synchronized UnReadModel getUnreadById(int orderId) {
		return unreadMap.get(orderId);
	}

	public synchronized int getUnreadCount(int orderId) {
		UnReadModel model = unreadMap.get(orderId);
		return model == null ? 0 : model.count;
	}

	public Map<Integer, UnReadModel> getUnreadList() {
		return unreadMap;
	}

	private void notifyChange() {
		int size = callbacks.size();
		for (int i = 0; i < size; i++) {
			INewMessageCallback callback = callbacks.get(i).get();
			if (callback != null) {
				callback.onChange();
			}
		}
	}
}
