/*
 * Turns push payloads into stored notification rows, system notifications and broadcasts, and
 * loads stored rows page by page for the notification centre. handle parses the JSON with the
 * shared gson and branches on sign. ROUTE posts a tappable notification, stores an unread row and
 * broadcasts the new unread count. STATUS stores an already-read row and may drop a waiting
 * receipt. NEW_MESSAGE hands off to MessageManager. Chat-message notifications are tracked per
 * order in an in-memory map on the singleton, so clearMessageNotication can cancel exactly those
 * that sendMessageNotification posted.
 */
package com.mivabex.tang.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.IListLoadListener;
import com.mivabex.tang.data.MessageModel;
import com.mivabex.tang.db.dao.MivabexNotificationDaoHelper;
import com.mivabex.tang.db.dao.ReceiptDaoHelper;
import com.mivabex.tang.db.table.MivabexNotification;
import com.mivabex.tang.ui.chat.ChatActivity;
import com.mivabex.tang.ui.chat.MessageManager;
import com.mivabex.tang.ui.receiptdetail.ReceiptDetailActivity;

import common.utils.AppUtils;
import common.utils.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MivabexNotificationManager {

    /**
     * Created eagerly when the class loads, so the map further down lives as long as the process.
     */
    private static MivabexNotificationManager mInstance = new MivabexNotificationManager();

    private MivabexNotificationManager() {

    }

    public static MivabexNotificationManager getInstance() {
        return mInstance;
    }

    /**
     * The activity passes -1 for a fresh load and the time of its last listed row for the next
     * page. The task uses this value to choose which listener callback receives the rows.
     */
    public void getNotifcationListFromLocal(IListLoadListener<List<MivabexNotification>> listener, long lastId) {
        new LoadDbDataTask(listener, lastId).execute();
    }

    public static String ACTION_NOTIFICATION_STATUS = "notification_status";

    public static String ACTION_NOTIFICATION_ROUTE = "notification_route";

    /**
     * Key for the payload extra on both broadcasts; its value is the model serialized back to JSON
     * through its toString.
     */
    public static String EXTRA_DATA = "data";


    /**
     * Does nothing when sign is empty or is not one of the three handled values. Each branch
     * relies on the content object being present in the payload.
     */
    public void handle(String json) {
        DebugLog.v("json", "1:" + json);
        MivabexNotificationModel model = AppUtils.gson.fromJson(json, MivabexNotificationModel.class);
        if (!TextUtils.isEmpty(model.getSign()) && (model.getSign().equals("ROUTE") || model.getSign().equals("STATUS")||model.getSign().equals("NEW_MESSAGE"))) {
            if (model.getSign().equals("ROUTE")) {
                //routing
                MivabexNotification notification = new MivabexNotification();
                notification.order_id = model.getContent().getOrder_id();
                notification.company = model.getContent().getCompany();
                notification.has_read = 0;
                // Any identity other than the sender constant, including the receiver one, stores
                // 0.
                notification.is_sender = model.getContent().getIdentity().equals(MivabexNotificationModel.IDENTIRY_SENDER) ? 1 : 0;
                //fill message
                notification.message = model.getContent().getMessage();
                notification.time = model.getTime();
                // Type 0 rows stay clickable in NotificationListAdapter and open the receipt
                // detail; STATUS rows use type 1, which the adapter makes unclickable.
                notification.type = 0;
                Intent[] intents = new Intent[1];
                intents[0] = new Intent(MainApplication.getContext(), ReceiptDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("id", model.getContent().getOrder_id());
                bundle.putLong("notify_id", model.getTime());
                intents[0].putExtras(bundle);
                PendingIntent contentIntent = PendingIntent.getActivity(
                        MainApplication.getContext(), (int) System.currentTimeMillis(), intents[0], PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(
                        MainApplication.getContext());
                builder.setSmallIcon(R.drawable.notify_icon);
                // 点击后不会自动取消
                builder.setAutoCancel(false);
                // The builder only sets the icon and auto-cancel. Timestamp, tap target, ticker
                // and sound go straight onto the Notification, and setLatestEventInfo supplies the
                // company as title and the message as text.
                Notification notif = builder.getNotification();
                notif.when = System.currentTimeMillis();
                notif.contentIntent = contentIntent;
                notif.tickerText = model.getContent().getMessage();
                notif.defaults = Notification.DEFAULT_SOUND;
                notif.setLatestEventInfo(MainApplication.getContext(), model.getContent().getCompany(), model.getContent().getMessage(), contentIntent);

                AppEnv.setNotificationIcon(notif);
                // The id is the push time cast to int, keeping its low 32 bits. A later push
                // carrying the same time replaces the shown notification instead of adding one.
                MainApplication.notificationManager.notify((int) model.getTime(), notif);

                Intent intent = new Intent(ACTION_NOTIFICATION_ROUTE);
                intent.putExtra(EXTRA_DATA, model.toString());
                MainApplication.getContext().sendBroadcast(intent);

                // The row goes to the notification centre, and the unread dot is told the new count.
                MivabexNotificationDaoHelper.getInstance().insert(notification);
                // The count is read after the insert, so it already includes this row.
                Intent countIntent = new Intent("action_update_notification");
                countIntent.putExtra("count", MivabexNotificationDaoHelper.getInstance().getUnreadCount());
                MainApplication.getContext().sendBroadcast(countIntent);
            } else if (model.getSign().equals("STATUS")) {
                MivabexNotification notification = new MivabexNotification();
                notification.order_id = model.getContent().getOrder_id();
                notification.company = model.getContent().getCompany();
                // Stored as read and as type 1, so a status update never raises the unread count.
                notification.has_read = 1;
                notification.type = 1;
                notification.is_sender = model.getContent().getIdentity().equals(MivabexNotificationModel.IDENTIRY_SENDER) ? 1 : 0;
                notification.message = model.getContent().getMessage();
                notification.time = model.getTime();
                notification.status = model.getContent().getStatus();
                MivabexNotificationDaoHelper.getInstance().insert(notification);

                // The order leaves the stored waiting list, and waiting-list screens are told to refresh,
                // only for a non-zero status where the user is the sender.
                if (notification.status != 0 && notification.is_sender == 1) {
                    ReceiptDaoHelper.getInstance().deleteWaiting(notification.order_id);
                    Intent refreshCountintent = new Intent("update_receipt_waiting_list");
                    MainApplication.getContext().sendBroadcast(refreshCountintent);
                }

                // Sent for every STATUS push, whether or not the waiting-list branch ran.
                Intent intent = new Intent(ACTION_NOTIFICATION_STATUS);
                intent.putExtra(EXTRA_DATA, model.toString());
                MainApplication.getContext().sendBroadcast(intent);
            }else if(model.getSign().equals("NEW_MESSAGE")){
                DebugLog.v(MessageManager.TAG,"=========new message push from ge tui ===========");
                // The payload's content is not used here; fetching the new messages is left to
                // MessageManager.
                MessageManager.getInstance().getNewMessageList();
            }
        }
    }

    /**
     * Runs the DAO query on a background thread and delivers the rows to the listener on the main
     * thread.
     */
    private class LoadDbDataTask extends AsyncTask<Void, Void, List<MivabexNotification>> {

        IListLoadListener<List<MivabexNotification>> listener;
        long time;

        public LoadDbDataTask(IListLoadListener<List<MivabexNotification>> listener, long time) {
            this.listener = listener;
            this.time = time;
        }

        @Override
        protected List<MivabexNotification> doInBackground(Void... params) {
            return MivabexNotificationDaoHelper.getInstance().queryAll(time);
        }

        @Override
        protected void onPostExecute(List<MivabexNotification> result) {
            //判断是否有下一页
            boolean hasMore = false;
            // Pages hold 10 rows. For example, 11 rows give hasMore true and show the first 10,
            // while exactly 10 rows give hasMore false.
            if (result != null && result.size() > 10) {
                hasMore = true;
                result = result.subList(0, 10);
            }
            // A time of -1 routes to the callback that replaces the list; any other value routes
            // to the one that appends.
            if (time == -1) {
                listener.onLoadFromLocalSuccess(result, hasMore);
            } else {
                listener.onLoadMoreFromLocalSuccess(result, hasMore);
            }
        }
    }

    /**
     * Order id mapped to every chat message whose notification has been posted for it;
     * clearMessageNotication uses it to cancel per order.
     */
    private Map<Integer, List<MessageModel>> map = new HashMap<Integer, List<MessageModel>>();

    public void sendMessageNotification(int order_id,List<MessageModel> list){
        // The first batch for an order is copied into a new list, and later batches are appended
        // to it, so the map ends up holding every message notified for the order.
        List<MessageModel> newList = map.get(order_id);
        if(newList == null){
            newList = new ArrayList<MessageModel>();
            newList.addAll(list);
            map.put(order_id,newList);
        }else{
            newList.addAll(list);
        }
        for(MessageModel messageModel:list) {
            Intent[] intents = new Intent[1];
            intents[0] = new Intent(MainApplication.getContext(), ChatActivity.class);
            Bundle bundle = new Bundle();
            // The chat screen opens on each message's own order_id, not the method's order_id
            // argument.
            bundle.putInt(ChatActivity.EXTRA_ORDER_ID, messageModel.order_id);
            intents[0].putExtras(bundle);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    MainApplication.getContext(), (int) System.currentTimeMillis(), intents[0], PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    MainApplication.getContext());
            builder.setSmallIcon(R.drawable.notify_icon);
            // 点击后不会自动取消
            builder.setAutoCancel(false);
            Notification notif = builder.getNotification();
            notif.when = System.currentTimeMillis();
            notif.contentIntent = contentIntent;
            notif.defaults = Notification.DEFAULT_SOUND;
            String content = "";
            // Audio messages show fixed text, because they have no text_message to display.
            if(messageModel.message_type == MessageModel.MESSAGE_TYPE.AUDIO){
                content =  "顺丰速运: 语音消息";
            }else{
                content = "顺丰速运: " +messageModel.text_message;
            }
            notif.tickerText =content ;
            notif.setLatestEventInfo(MainApplication.getContext(), "棒棒糖", content, contentIntent);

            AppEnv.setNotificationIcon(notif);
            // The message id is the notification id, which lets clearMessageNotication cancel this
            // exact notification.
            MainApplication.notificationManager.notify(messageModel.id, notif);
        }
    }

    /**
     * A positive order id cancels only the tracked notifications for that order and forgets them.
     * Zero or a negative id cancels every notification the app has posted, ROUTE ones included.
     */
    public void clearMessageNotication(int order_id){
        if(order_id > 0) {
            List<MessageModel> list = map.get(order_id);
            if (list != null) {
                for (MessageModel messageModel : list) {
                    MainApplication.notificationManager.cancel(messageModel.id);
                }
                map.remove(order_id);
            }
        }else{
            MainApplication.notificationManager.cancelAll();
        }
    }
}
