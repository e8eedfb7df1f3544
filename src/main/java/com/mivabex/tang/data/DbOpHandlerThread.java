/*
 * Runs database work on a dedicated background looper instead of the caller's thread. Callers get
 * a Message through ObtainMessage, usually wrap the input and a reply Handler in a DbOpParam, and
 * send it. ConnectHandler switches on the DbOpType code in what and calls the DAO helper
 * singletons. Query cases send their result back to the DbOpParam's handler under the same what
 * code, so the caller's handler can switch on it too. One looper handles every message, so
 * operations run one at a time in the order they were sent. Some cases also broadcast intents so
 * screens can reload their lists.
 */
package com.mivabex.tang.data;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.db.dao.AccountDaoHelper;
import com.mivabex.tang.db.dao.AddressDaoHelper;
import com.mivabex.tang.db.dao.BehaviorDaoHelper;
import com.mivabex.tang.db.dao.MessageDaoHelper;
import com.mivabex.tang.db.dao.MivabexNotificationDaoHelper;
import com.mivabex.tang.db.dao.OrderExpressCompanyDaoHelper;
import com.mivabex.tang.db.dao.QueryHistoryDaoHelper;
import com.mivabex.tang.db.dao.ReceiptDaoHelper;
import com.mivabex.tang.db.table.Behavior;
import com.mivabex.tang.db.table.Receipt;
import com.mivabex.tang.ui.chat.MessageManager;
import com.mivabex.tang.ui.chat.UnreadMessageManager;

import common.utils.AppUtils;
import common.utils.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton. The HandlerThread this class extends is not started in this class; the
 * looper that runs all work belongs to the inner mHandlerThread built in the constructor.
 */
public class DbOpHandlerThread extends HandlerThread {

	/**
	 * Broadcast after a query-history insert or update, including requests whose msg.obj is null,
	 * so screens showing the history can reload.
	 */
	public static final String ACTION_UPDATE_QUERY_LIST = "action_update_query_list";
	
	/**
	 * Built eagerly when the class loads, so the worker thread starts at that moment rather than
	 * on first use.
	 */
	private static DbOpHandlerThread mInstance = new DbOpHandlerThread("data_op_handlerthread");

	/**
	 * Worker thread whose looper runs every ConnectHandler message. It is started in the
	 * constructor before getLooper is called, so the looper exists.
	 */
	private HandlerThread mHandlerThread = null;
	
	/**
	 * The only handler bound to the worker looper; every Message from ObtainMessage targets it.
	 */
	private ConnectHandler mHandler = null;
	
	
	private String TAG = "dbop";

	/**
	 * HandlerThread.getLooper waits until the started thread has prepared its looper, so mHandler
	 * is never built on a missing looper.
	 */
	private DbOpHandlerThread(String name) {
		super(name);
		mHandlerThread = new HandlerThread(name);
		mHandlerThread.start();
		mHandler = new ConnectHandler(mHandlerThread.getLooper());
	}

	public static DbOpHandlerThread getInstance() {
		return mInstance;
	}

	/**
	 * The Message comes from mHandler's pool with its target already set, so callers may send it
	 * either through sendMessage below or through sendToTarget.
	 */
	public Message ObtainMessage(int what) {
		Message message = mHandler.obtainMessage();
		message.what = what;
		return message;
	}

	/**
	 * Most cases cast obj to a DbOpParam and do nothing when obj is null, so pass a DbOpParam even
	 * when only the reply handler matters.
	 */
	public Message ObtainMessage(int what, Object object) {
		Message message = mHandler.obtainMessage();
		message.what = what;
		message.obj = object;
		return message;
	}

	public ConnectHandler getHandler() {
		return mHandler;
	}

	/**
	 * Only enqueues and returns at once; callers get results only through the reply handler in
	 * their DbOpParam.
	 */
	public void sendMessage(Message msg) {
		mHandler.sendMessage(msg);
	}

	/**
	 * Each case casts msg.obj to a DbOpParam of a specific element type without a runtime check. A
	 * payload of the wrong type fails inside the worker thread when its value is used, not at the
	 * sender.
	 */
	class ConnectHandler extends Handler {
		ConnectHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			DebugLog.v("dbop","what:"+msg.what);
			switch (msg.what) {
			// Runs without reading msg.obj. Query history, behavior rows and order express company
			// rows are not touched by this case.
			case DbOpType.CLEAR_DB: {
				// 退出登录后删除所有的数据库IO数据
				AccountDaoHelper.getInstance().logout();
				// 删除寄件人
				AddressDaoHelper.getInstance().deleteAll(1);
				// 清空信息列表
				ReceiptDaoHelper.getInstance().deleteAll();
				// 清空消息列表
				MessageDaoHelper.getInstance().deleteAll();
				// 清空通知列表
				MivabexNotificationDaoHelper.getInstance().deleteAll();
			}
				break;
			case DbOpType.INSERT_ACCOUNT:
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					DbOpParam<AccountModel> param = (DbOpParam<AccountModel>) msg.obj;
					AccountModel model = param.getObject();
					AccountDaoHelper.getInstance().insert(model);
				}
				break;
			// The payload object is never read; msg.obj only has to be non-null so that it can
			// carry the reply handler.
			case DbOpType.QUERY_LAST_ACCOUNT:
				if (msg.obj != null) {
					String account = AccountDaoHelper.getInstance()
							.querryLastLoginAccount();
					@SuppressWarnings("unchecked")
					DbOpParam<Object> param = (DbOpParam<Object>) msg.obj;
					if (param.getHandler() != null) {
						Message message = param.getHandler().obtainMessage(
								DbOpType.QUERY_LAST_ACCOUNT,
								account);
						message.sendToTarget();
					}
				} 
				break;
			// The reply obj is a boxed Long, so the receiving handler must cast it to Long, not
			// Integer.
			case DbOpType.QUERY_UNREAD_NOTIFICATION_COUNT:
				if (msg.obj != null) {
					long count = MivabexNotificationDaoHelper.getInstance().getUnreadCount();
					@SuppressWarnings("unchecked")
					DbOpParam<Object> param = (DbOpParam<Object>) msg.obj;
					if (param.getHandler() != null) {
						Message message = param.getHandler().obtainMessage(
								DbOpType.QUERY_UNREAD_NOTIFICATION_COUNT,
								count);
						message.sendToTarget();
					}
				} 
				break;
			case DbOpType.INSERT_ALL_ADDRESS: {
				/**
				 * 更新寄件人地址列表(先删除全部再插入)
				 */
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					DbOpParam<List<AddressModel>> param = (DbOpParam<List<AddressModel>>) msg.obj;
					//服务器下来的数据
					List<AddressModel> lists = param.getObject();
					//本地已设置了默认的地址
					List<AddressModel> localAddressList = AddressDaoHelper.getInstance().queryDefaultAddressList(1);
					// 对返回来寄件人地址做类型置为寄件人
					if (lists != null && lists.size() > 0) {
						// The stored local flags are read before deleteAll runs, because that call
						// removes the rows that hold them. When lists is null or empty, the stored
						// rows are still deleted and nothing useful is inserted.
						for (AddressModel addressModel : lists) {
							if(localAddressList != null){
								for(AddressModel model:localAddressList){
									// Example: if stored row id 5 has local_default 1 and the
									// server list contains id 5, that incoming entry gets
									// local_default 1. An incoming entry with no matching stored
									// row keeps the value the server sent.
									if(model.getId() == addressModel.getId() && model.getLocal_default() == 1){
										addressModel.setLocal_default(1);
										break;
									}
								}
							}
							// Applied to every incoming entry, whether or not a local match was
							// found.
							addressModel.setIs_sender(1);
						}
					}
					//先将本地列表删除
					AddressDaoHelper.getInstance().deleteAll(1);
					//将更新的的地址大列表插入到数据库中
					AddressDaoHelper.getInstance().insertAll(lists);

				}
			}
				break;
			case DbOpType.INSERT_ADDRESS: {
				// 添加寄件人地址
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					DbOpParam<AddressModel> param = (DbOpParam<AddressModel>) msg.obj;
					AddressDaoHelper.getInstance().insert(param.getObject());
				}
			}
				break;
			case DbOpType.INSERT_ALL_RECEIPT: {
				if (msg.obj != null) {
					// 批量更新快递信息数据
					@SuppressWarnings("unchecked")
					DbOpParam<List<ReceiptModel>> param = (DbOpParam<List<ReceiptModel>>) msg.obj;
					// The insert count is only logged; no reply handler is used.
					int result = ReceiptDaoHelper.getInstance().insertAll(
							param.getObject());

					DebugLog.v(TAG, "INSERT_ALL_RECEIPT:" + result);
				}
				// Posted to MainApplication.mHandler even when msg.obj is null, so listeners
				// refresh after every INSERT_ALL_RECEIPT request.
				MainApplication.mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The broadcast runs only after insertAll has returned, so receivers that
						// read the receipt table see the new rows.
						Intent intent = new Intent("update_receipt_waiting_list");
						MainApplication.getContext().sendBroadcast(intent);
					}
				});
			}
				break;
			// The Integer payload goes straight to deleteAll. Unlike the insert case, no reply and
			// no broadcast are sent.
			case DbOpType.DELETE_ALL_RECEIPT: {
				if (msg.obj != null) {
					// 批量删除快递信息数据
					@SuppressWarnings("unchecked")
					DbOpParam<Integer> param = (DbOpParam<Integer>) msg.obj;
					int result = ReceiptDaoHelper.getInstance().deleteAll(
							param.getObject());

					DebugLog.v(TAG, "DELETE_ALL_RECEIPT:" + result);
				}
			}
				break;
			// Picks the stored type-1 address that best fits a location. Rows whose code equals
			// the region code are scored with AppUtils.StringMatch against the location title, and
			// the highest score wins. With no winner, an address marked isFake is built from the
			// location. No reply is sent when the PoiModel is null.
			case DbOpType.QUERY_DEFAULT_SENDER_ADDRESS: {

				if (msg.obj != null) {
					// 获取默认的寄件人地址
					@SuppressWarnings("unchecked")
					DbOpParam<PoiModel> param = (DbOpParam<PoiModel>) msg.obj;

					AddressModel model = null;
					PoiModel areaModel = param.getObject();
					if (areaModel != null) {
						long count = AddressDaoHelper.getInstance().count(1);
						if(!TextUtils.isEmpty(areaModel.province) && count > 0){
							RegionModel city = CityManager.getInstance().getReginModel(areaModel.province,areaModel.city,areaModel.area);
							if(city != null){
								// The region's name is replaced by the POI title, so the scoring
								// below compares each address with the title, not with the region
								// name.
								city.name = areaModel.title;
							}
							if(city != null && !TextUtils.isEmpty(city.code) && !TextUtils.isEmpty(city.name)){
								List<AddressModel> lists = AddressDaoHelper.getInstance().querryAll(1);
								List<AddressModel> matchLists = new ArrayList<AddressModel>();
								for(AddressModel mod:lists){
									if(mod.getCode().equals(city.code)){
										mod.match = AppUtils.StringMatch(mod.getAddress(), city.name);
										matchLists.add(mod);
									}
								}
								// Starts at -1 so that a row scoring 0 can still win. The strict >
								// keeps the first row among ties; for example, scores 2, 5, 5 pick
								// the second row.
								int match_max = -1;
								for(AddressModel mod:matchLists){
									if(mod.match > match_max){
										model = mod;
										match_max = mod.match;
									}
								}
							}
						}
						// Used when no row matched or when the count was 0. The text combines
						// street and title, or uses the title alone when street is empty. City and
						// code stay unset if the region lookup fails. With an empty province,
						// model stays null and null is sent.
						if(model == null){
							if(!TextUtils.isEmpty(areaModel.province)){
								model = new AddressModel("","",TextUtils.isEmpty(areaModel.street)?areaModel.title:areaModel.street+""+areaModel.title);
								model.isFake = true;
								RegionModel city = CityManager.getInstance().getReginModel(areaModel.province,areaModel.city,areaModel.area);
								if(city != null){
									model.setCity(city.name);
									model.setCode(city.code);
								}
							}
						}
						if (param.getHandler() != null) {
							Message message = param.getHandler().obtainMessage(
									DbOpType.QUERY_DEFAULT_SENDER_ADDRESS,
									model);
							message.sendToTarget();
						}
					}
				}
			}
				break;
			// The Integer is a table id. Whatever queryAndSetDefaultAddress returns is sent back,
			// even null.
			case DbOpType.QUERY_AND_SET_DEFAULT_SENDER_ADDRESS: {
				if (msg.obj != null) {
					// 获取对应地址Table id的地址并将地址置为默认
					@SuppressWarnings("unchecked")
					DbOpParam<Integer> param = (DbOpParam<Integer>) msg.obj;

					AddressModel model = AddressDaoHelper.getInstance()
							.queryAndSetDefaultAddress(1,
									param.getObject());

					if (param.getHandler() != null) {
						Message message = param.getHandler().obtainMessage(
								DbOpType.QUERY_AND_SET_DEFAULT_SENDER_ADDRESS,
								model);
						message.sendToTarget();
					}
				}
			}
				break;
			// Chooses a type-0 address to reply with; the Integer payload itself is never read.
			// With more than one row, a row whose isDefault is true is preferred over one with
			// local_default 1. With no flagged rows, the last row is made the default. A single
			// row becomes the default. With zero rows, null is sent.
			case DbOpType.QUERY_DEFAULT_RECEIVER_ADDRESS: {
				if (msg.obj != null) {
					// 获取默认地址
					@SuppressWarnings("unchecked")
					DbOpParam<Integer> param = (DbOpParam<Integer>) msg.obj;

					AddressModel model = null;
					long count = AddressDaoHelper.getInstance().count(0);
					if (count > 1) {//数量大于1，检查默认地址
						List<AddressModel> defaultLists = AddressDaoHelper.getInstance().queryDefaultAddressList(0);
						if (defaultLists != null && defaultLists.size() > 0) {
							AddressModel localModel = null;
							for(AddressModel mod:defaultLists){
								// There is no break, so when several rows are flagged, the last
								// one in list order takes each role.
								if(mod.isDefault()){
									model = mod;
								}
								if(mod.getLocal_default() == 1){
									localModel = mod;
								}
							}
							if(model==null){//不存在默认值
								//当前默认值赋给本地默认值
								model = localModel;
							}
						}else{
							//默认值不存在，取最后使用的一个数据的作为默认值
							model = AddressDaoHelper.getInstance().queryLast(0);
							//只返回Table的id,需要重新从DB查询
							model = AddressDaoHelper.getInstance().queryAndSetDefaultAddress(0,model.get_id());
						}
					}else if(count == 1){//如果数量为1，直接取出作为默认值
						// get_id is the table row id, which queryAndSetDefaultAddress takes; the
						// model it returns replaces mod.
						List<AddressModel> lists = AddressDaoHelper.getInstance().querryAll(0);
						AddressModel mod = lists.get(0);
						// 只返回Table的id,需要重新从DB查询
						model = AddressDaoHelper.getInstance().queryAndSetDefaultAddress(0,mod.get_id());
					}

					if (param.getHandler() != null) {
						Message message = param.getHandler().obtainMessage(
								DbOpType.QUERY_DEFAULT_RECEIVER_ADDRESS,
								model);
						message.sendToTarget();
					}
				}
			}
				break;
			case DbOpType.QUERY_AND_SET_DEFAULT_RECEIVER_ADDRESS: {
				if (msg.obj != null) {
					// 获取对应地址Table id的地址并将地址置为默认
					@SuppressWarnings("unchecked")
					DbOpParam<Integer> param = (DbOpParam<Integer>) msg.obj;

					AddressModel model = AddressDaoHelper.getInstance()
							.queryAndSetDefaultAddress(0,
									param.getObject());

					if (param.getHandler() != null) {
						Message message = param.getHandler().obtainMessage(
								DbOpType.QUERY_AND_SET_DEFAULT_RECEIVER_ADDRESS,
								model);
						message.sendToTarget();
					}
				}
			}
				break;
			// The Integer is the same type argument the other cases pass to the DAO, such as 0 or
			// 1.
			case DbOpType.QUERY_ALL_ADDRESS: {
				if (msg.obj != null) {
					// 获取对应类型的地址列表
					@SuppressWarnings("unchecked")
					DbOpParam<Integer> param = (DbOpParam<Integer>) msg.obj;
					List<AddressModel> lists = AddressDaoHelper.getInstance()
							.querryAll(param.getObject());

					if (param.getHandler() != null) {
						Message message = param.getHandler().obtainMessage(
								DbOpType.QUERY_ALL_ADDRESS,
								lists);
						message.sendToTarget();
					}
				}
			}
				break;
			case DbOpType.QUERY_ADDRESS_BY_ID: {
				if (msg.obj != null) {
					// 通过对应的地址表id来查询对应地址表数据
					@SuppressWarnings("unchecked")
					DbOpParam<Integer> param = (DbOpParam<Integer>) msg.obj;
					// Unboxing throws NullPointerException if the param carries a null Integer.
					int table_id = param.getObject();
					AddressModel model = AddressDaoHelper.getInstance()
							.querry(table_id);

					if (param.getHandler() != null) {
						Message message = param.getHandler().obtainMessage(
								DbOpType.QUERY_ADDRESS_BY_ID,
								model);
						message.sendToTarget();
					}
				}
			}
				break;
			case DbOpType.UPDATE_ADDRESS: {

				if (msg.obj != null) {
					// 更新地址信息
					@SuppressWarnings("unchecked")
					DbOpParam<AddressModel> param = (DbOpParam<AddressModel>) msg.obj;
					AddressDaoHelper.getInstance().update(param.getObject());
				}
			}
				break;
			case DbOpType.INSERT_QUERY_HISTORY: {
				if (msg.obj != null) {
					// 新增一个查询历史
					@SuppressWarnings("unchecked")
					QueryModel model = ((DbOpParam<QueryModel>) msg.obj)
							.getObject();
					// Keeps at most 10 entries. Any entry with the same mail_num is removed first;
					// then, if 10 or more remain, deleteFirst drops one row before the insert.
					// With 10 rows and a new number the count stays 10. Re-querying a stored
					// number replaces it without dropping another row.
					QueryHistoryDaoHelper.getInstance().deleteByMailNum(
							model.mail_num);// 先删除，防止相同的运单，防止出现多条结果
					// 获取查询总条数
					if (QueryHistoryDaoHelper.getInstance().getCount() >= 10) {
						QueryHistoryDaoHelper.getInstance().deleteFirst();
					}
					QueryHistoryDaoHelper.getInstance().insert(model);
				}
				sendBroadCast(ACTION_UPDATE_QUERY_LIST);
			}
				break;
			// The payload object is never read; msg.obj only carries the reply handler.
			case DbOpType.QUERY_QUERY_HISTORY_LIST: {
				if (msg.obj != null) {
					// 获取查询所有的查询历史
					List<QueryModel> lists = QueryHistoryDaoHelper.getInstance()
							.queryAll();
					@SuppressWarnings("unchecked")
					DbOpParam<Object> param = (DbOpParam<Object>) msg.obj;
					if (param.getHandler() != null) {
						param.getHandler()
								.obtainMessage(
										DbOpType.QUERY_QUERY_HISTORY_LIST,
										lists).sendToTarget();
					}
				}
			}
				break;
			// Same delete-then-insert as INSERT_QUERY_HISTORY but without the 10-row limit, so
			// this path can grow the table.
			case DbOpType.UPDATE_QUERY_LISTORY: {
				if (msg.obj != null) {
					// 更新一个查询历史
					@SuppressWarnings("unchecked")
					QueryModel model = ((DbOpParam<QueryModel>) msg.obj)
							.getObject();
					QueryHistoryDaoHelper.getInstance().deleteByMailNum(
							model.mail_num);// 先删除，防止相同的运单，防止出现多条结果
					QueryHistoryDaoHelper.getInstance().insert(model);
				}
				sendBroadCast(ACTION_UPDATE_QUERY_LIST);
			}
				break;
			case DbOpType.INSERT_SEND_MESSAGE: {
				if (msg.obj != null) {
					// 插入一条消息，创建时间取该订单最后一条消息的创建时间加1
					@SuppressWarnings("unchecked")
					DbOpParam<MessageModel> param = (DbOpParam<MessageModel>) msg.obj;
					long create_time = MessageDaoHelper.getInstance().queryLastMessageCreateTime(param.getObject().order_id);//获取该订单最后一条消息的创建时间
					// Example: if the order's last message has create_time 1000, the new one gets
					// 1001, so it sorts after the stored messages whatever the device clock says.
					// The caller's model object is changed in place.
					param.getObject().create_time = create_time+1;
					MessageDaoHelper.getInstance().insert(param.getObject());
				}
			}
				break;
			case DbOpType.INSERT_RECEIVE_MESSAGE_LIST: {
				if (msg.obj != null) {
					// 批量更新消息
					@SuppressWarnings("unchecked")
					DbOpParam<List<MessageModel>> param = (DbOpParam<List<MessageModel>>) msg.obj;
					
					{
						for(MessageModel message:param.getObject()){
							// currentTimeMillis is read once per message, so local_time can differ
							// within one batch. Unlike WIPE_MESSAGE_REPEAT, this case does not
							// filter ids that are already stored.
							message.local_time = System.currentTimeMillis();//设置本地时间
							//老板发来的消息，将状态投递状态设为已投递
							if(message.character == 1){
								message.setStatus(MessageModel.STATUS.SEND_SUCCESS);
							}
						}
					}
					
					
					MessageDaoHelper.getInstance().insertAll(
							param.getObject());
				}
			}
				break;
			case DbOpType.QUERY_MESSAGE_LIST: {
				if (msg.obj != null) {
					// 获取相应orderid的消息列表
					@SuppressWarnings("unchecked")
					DbOpParam<Integer> param = (DbOpParam<Integer>) msg.obj;
					List<MessageModel> lists = MessageDaoHelper.getInstance()
							.queryList(param.getObject());
					// disposeMessageList runs on the worker thread and finishes before the list is
					// handed to the reply handler.
					MessageManager.getInstance().disposeMessageList(lists);
					if (param.getHandler() != null) {
						Message message = param.getHandler().obtainMessage(
								DbOpType.QUERY_MESSAGE_LIST,
								lists);
						message.sendToTarget();
					}
				}
			}
				break;
			case DbOpType.QUERY_FRIST_MESSAGE_ID: {
				if (msg.obj != null) {
					// 获取相应orderid的第一条消息的服务器id
					@SuppressWarnings("unchecked")
					DbOpParam<Integer> param = (DbOpParam<Integer>) msg.obj;
					// Sent back as a boxed Integer in obj.
					int index = MessageDaoHelper.getInstance()
							.queryFirstMessageId(param.getObject());
					if (param.getHandler() != null) {
						Message message = param.getHandler().obtainMessage(
								DbOpType.QUERY_FRIST_MESSAGE_ID,
								index);
						message.sendToTarget();
					}
				}
			}
				break;
			// The Integer payload is never read; every order's unread count comes from
			// queryUnread.
			case DbOpType.QUERY_MESSAGE_UNREAD: {
				if (msg.obj != null) {
					// 获取消息各order相应的未读条数
					@SuppressWarnings("unchecked")
					DbOpParam<Integer> param = (DbOpParam<Integer>) msg.obj;
					List<UnReadModel> lists = MessageDaoHelper.getInstance()
							.queryUnread();
					if (param.getHandler() != null) {
						Message message = param.getHandler().obtainMessage(
								DbOpType.QUERY_MESSAGE_UNREAD, lists);
						message.sendToTarget();
					}
				}
			}
				break;
			// Sums unread counts only for map keys that match the id of a receipt returned by
			// queryWaitingReceiptList. For example, the map {3:2, 7:4, 9:1} with receipts 3 and 9
			// returned gives 3.
			case DbOpType.QUERY_WAITING_MESSAGE_UNREAD:{
				if (msg.obj != null) {
					// 统计待处理订单的未读消息总数
					@SuppressWarnings("unchecked")
					DbOpParam<Map<Integer,UnReadModel>> param = (DbOpParam<Map<Integer,UnReadModel>>) msg.obj;
					Map<Integer,UnReadModel> lists = param.getObject();
					// Holds the UnreadMessageManager monitor for the whole computation. This
					// guards the map only against code that locks the same object.
					synchronized (UnreadMessageManager.getInstance()) {
						Set<Map.Entry<Integer, UnReadModel>> set = lists.entrySet();
						List<Integer> keys = new ArrayList<Integer>();
						for(Map.Entry<Integer, UnReadModel> entry:set){
							keys.add(entry.getKey());
						}
						List<Receipt> waitingList = ReceiptDaoHelper.getInstance().queryWaitingReceiptList(keys);
						int count = 0;
						Set<Integer> ids = new HashSet<Integer>();
						DebugLog.v("new","===================="+"ids:"+AppUtils.gson.toJson(ids));
						if(waitingList != null){
							for(Receipt receipt:waitingList){
								ids.add(receipt.id);
							}
						}
						for(Map.Entry<Integer, UnReadModel> entry:set){
							if(ids.contains(entry.getKey())){
								count += entry.getValue().count;
							}
						}
						if (param.getHandler() != null) {
							Message message = param.getHandler().obtainMessage(
									DbOpType.QUERY_WAITING_MESSAGE_UNREAD, count);
							message.sendToTarget();
						}
					}
				}
			}
				break;
			// No reply is sent by this or the following update cases through
			// UPDATE_MESSAGE_STATUS; a handler in the param is ignored.
			case DbOpType.UPDATE_SEND_MESSAGE_SUCCESS: {
				if (msg.obj != null) {
					// 更新一个消息,发送的消息
					@SuppressWarnings("unchecked")
					DbOpParam<MessageModel> param = (DbOpParam<MessageModel>) msg.obj;
					MessageDaoHelper.getInstance().updateSendMessageSuccess(
							param.getObject());
				}
			}
				break;
			case DbOpType.UPDATE_SEND_MESSAGE_FAIL: {
				if (msg.obj != null) {
					// 更新一个消息,发送的消息,发送失败
					@SuppressWarnings("unchecked")
					DbOpParam<MessageModel> param = (DbOpParam<MessageModel>) msg.obj;
					MessageDaoHelper.getInstance().updateSendMessageFail(
							param.getObject());
				}
			}
				break;
			case DbOpType.UPDATE_UPLOAD_AUDIO_SUCCESS: {
				if (msg.obj != null) {
					// 更新一个语音消息消息,发送的消息
					@SuppressWarnings("unchecked")
					DbOpParam<MessageModel> param = (DbOpParam<MessageModel>) msg.obj;
					MessageDaoHelper.getInstance().updateUploadSuccess(
							param.getObject());
				}
			}
				break;
			case DbOpType.UPDATE_UPLOAD_AUDIO_FAIL: {
				if (msg.obj != null) {
					// 更新一个语音消息消息,发送的消息,发送失败
					@SuppressWarnings("unchecked")
					DbOpParam<MessageModel> param = (DbOpParam<MessageModel>) msg.obj;
					MessageDaoHelper.getInstance().updateUploadFail(
							param.getObject());
				}
			}
				break;
			// These audio download cases take a String payload rather than a MessageModel.
			case DbOpType.UPDATE_DOWNLOAD_AUDIO_SUCCESS: {
				if (msg.obj != null) {
					// 更新下载音频成功
					@SuppressWarnings("unchecked")
					DbOpParam<String> param = (DbOpParam<String>) msg.obj;
					MessageDaoHelper.getInstance().updateDownloadAudioSuccess(
							param.getObject());
				}
			}
				break;
			case DbOpType.UPDATE_DOWNLOAD_AUDIO_FAIL: {
				if (msg.obj != null) {
					// 更新下载音频失败
					@SuppressWarnings("unchecked")
					DbOpParam<String> param = (DbOpParam<String>) msg.obj;
					MessageDaoHelper.getInstance().updateDownloadAudioFail(
							param.getObject());
				}
			}
				break;
			case DbOpType.UPDATE_MESSAGE_DEAL:{
				if (msg.obj != null) {
					// 更新某条消息已处理
					@SuppressWarnings("unchecked")
					DbOpParam<Integer> param = (DbOpParam<Integer>) msg.obj;
					MessageDaoHelper.getInstance().updateDeal(
							param.getObject());
				}
			}
				break;
			case DbOpType.UPDATE_MESSAGE_READ:{
				if (msg.obj != null) {
					// 更新某条消息已读
					@SuppressWarnings("unchecked")
					DbOpParam<Integer> param = (DbOpParam<Integer>) msg.obj;
					MessageDaoHelper.getInstance().updateRead(
							param.getObject());
				}
			}
				break;
			case DbOpType.UPDATE_DOWNLOADING_AUDIO:{
				if (msg.obj != null) {
					// 更新音频为下载中
					@SuppressWarnings("unchecked")
					DbOpParam<String> param = (DbOpParam<String>) msg.obj;
					MessageDaoHelper.getInstance().updateDownloadintAudio(param.getObject());
				}
			}
				break;
			case DbOpType.UPDATE_MESSAGE_STATUS:{
				if (msg.obj != null) {
					// 按服务器id或本地时间更新Message状态
					@SuppressWarnings("unchecked")
					DbOpParam<MessageModel> param = (DbOpParam<MessageModel>) msg.obj;
					MessageModel mod = param.getObject();
					// Messages with character 2 are matched by server id; all others by
					// local_time, which INSERT_RECEIVE_MESSAGE_LIST and WIPE_MESSAGE_REPEAT stamp
					// on incoming messages.
					if(mod.character == 2){
						MessageDaoHelper.getInstance().updateStatusById(mod.getStatus(), mod.id);
					}else{
						MessageDaoHelper.getInstance().updateStatusByLocalTime(mod.getStatus(), mod.local_time);
					}
					
				}
			}
				break;
			case DbOpType.WIPE_MESSAGE_REPEAT:{
				if (msg.obj != null) {
					// 删除消息相同项
					@SuppressWarnings("unchecked")
					DbOpParam<List<MessageModel>> param = (DbOpParam<List<MessageModel>>) msg.obj;
					List<MessageModel> lists = param.getObject();
					Set<Integer> all_new_list = new HashSet<Integer>();
					for(MessageModel model:lists){
						// Stamped on every incoming message, including ones later dropped as
						// repeats.
						model.local_time = System.currentTimeMillis();
						all_new_list.add(model.id);
						DebugLog.v("repeat", "origin id:"+model.id);
					}
					Set<Integer> repeat_list = MessageDaoHelper.getInstance().getRepeatIds(all_new_list);
					DebugLog.v(MessageManager.TAG, getClass().getSimpleName()+":=========WIPE_MESSAGE_REPEAT  repeat ids:"+AppUtils.gson.toJson(repeat_list));
					List<MessageModel> newlist = new ArrayList<MessageModel>();
					
					for(MessageModel mod:lists){
						// Only ids not returned by getRepeatIds are kept. For example, incoming
						// ids 4, 5 and 6 with 5 already stored insert and return 4 and 6.
						if(!repeat_list.contains(mod.id)){
							if(mod.order_id == AppEnv.order_id){//正在聊天的界面消息自动是已读
								mod.is_read = 1;
							}else{
								mod.is_read = 0;
							}
							// Every kept message starts as not dealt, whatever the server sent.
							mod.is_deal = 0;
							//老板发来的消息，将状态投递状态设为已投递
							if(mod.character == 1){
								mod.setStatus(MessageModel.STATUS.SEND_SUCCESS);
							}
							newlist.add(mod);
							DebugLog.v("repeat", "new id:"+mod.id);
						}
					}
					MessageDaoHelper.getInstance().insertAll(newlist);
					//返回新增不重复的list展示
					if(param.getHandler() != null){
						Message message = param.getHandler().obtainMessage(DbOpType.WIPE_MESSAGE_REPEAT, newlist);
						message.sendToTarget();
					}
				}
			}
				break;
			case DbOpType.INSERT_BEHAVIOR:{
				if (msg.obj != null) {
					// DB更新某个点击记录
					@SuppressWarnings("unchecked")
					DbOpParam<Behavior> param = (DbOpParam<Behavior>) msg.obj;
					// Deleting first makes the insert replace any stored copy. UPDATE_BEHAVIOR
					// performs exactly the same two steps.
					BehaviorDaoHelper.getInstance().delete(param.getObject());
					BehaviorDaoHelper.getInstance().insert(param.getObject());
				}
			}
				break;
			// Runs whether or not msg.obj is set.
			case DbOpType.DELETE_BEHAVIOR:{
				//清空DB behavior中数据
				BehaviorDaoHelper.getInstance().deleteAll();
			}
				break;
			case DbOpType.QUERY_BEHAVIOR:{
				if (msg.obj != null) {
					// DB查询所有click
					@SuppressWarnings("unchecked")
					DbOpParam<Behavior> param = (DbOpParam<Behavior>) msg.obj;
					// The Behavior payload is never read; every stored row is returned.
					List<Behavior> behaviorList = BehaviorDaoHelper.getInstance().queryAll();
					//返回behavior列表展示
					if(param.getHandler() != null){
						Message message = param.getHandler().obtainMessage(DbOpType.QUERY_BEHAVIOR, behaviorList);
						message.sendToTarget();
					}
				}
			}
				break;
			case DbOpType.UPDATE_BEHAVIOR:{
				if (msg.obj != null) {
					// DB更新某个点击记录
					@SuppressWarnings("unchecked")
					DbOpParam<Behavior> param = (DbOpParam<Behavior>) msg.obj;
					BehaviorDaoHelper.getInstance().delete(param.getObject());
					BehaviorDaoHelper.getInstance().insert(param.getObject());
				}
			}
				break;
			// Calls insertAll with no delete first and sends no reply.
			case DbOpType.INSERT_ORDER_EXPRESS_COMPANY:{
				if(msg.obj!=null){
					@SuppressWarnings("unchecked")
					DbOpParam<List<OrderExpressCompanyModel>> param = (DbOpParam<List<OrderExpressCompanyModel>>)msg.obj;
					//插入订单快递公司列表
					OrderExpressCompanyDaoHelper.getInstance().insertAll(param.getObject());
				}
			}
				break;
			// Unknown codes do nothing apart from the log line at the top.
			default:
				break;
			}
		}
	}

	/**
	 * Sent directly from the worker thread, whereas the receipt broadcast is posted through
	 * MainApplication.mHandler.
	 */
	private void sendBroadCast(String action) {
		Intent intent = new Intent(action);
		MainApplication.getContext().sendBroadcast(intent);
	}
}
