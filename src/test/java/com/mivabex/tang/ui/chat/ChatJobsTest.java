package com.mivabex.tang.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.MessageModel;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.receiver.CustomerTestBase;
import com.mivabex.tang.view.TouchableSpan;

import common.audio.RecordManager;
import common.utils.AppUtils;

import common.view.pullrefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The chat of an order with its courier, against the stand-in server. */
public class ChatJobsTest extends CustomerTestBase {
    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;
    private static final byte[] AMR = "#!AMR\n\u003c\u0000\u0000\u0000".getBytes();

    private ActivityController<ChatActivity> open() {
        Intent intent = new Intent(MainApplication.getContext(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_ORDER_ID, orderId);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    private static List<MessageModel> rows(ChatActivity chat) {
        ListView list = ((PullToRefreshListView) chat.findViewById(R.id.list_view)).getRefreshableView();
        return ((MessageListAdapter) list.getAdapter()).getDatas();
    }

    /** The view of the row at position (laid out on screen). */
    private static View row(ChatActivity chat, int position) {
        ListView list = ((PullToRefreshListView) chat.findViewById(R.id.list_view)).getRefreshableView();
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewById(position);
    }

    private void pullHistory(final ChatActivity chat, final int rows) throws Exception {
        ((PullToRefreshListView) chat.findViewById(R.id.list_view)).doPullRefreshing(false, 0);
        waitFor(() -> rows(chat).size() == rows);
    }

    /** The messages of the order as the server keeps them (its history, oldest first). */
    private JsonArray serverHistory() throws Exception {
        return rpc("/customer/message/history", token, "{\"order_id\":" + orderId + ",\"message_id\":-1,\"page_num\":10}")
                .getAsJsonArray("message_list");
    }

    private static void touch(View v, int action, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    // Opening the chat marks the order read; each pull brings a page of history, the last finds nothing older.
    @Test
    public void openChatAndPullHistory() throws Exception {
        server.courierMessage(orderId, "您好，我马上到");
        server.courierMessage(orderId, "请下楼取件");
        for (int i = 1; i <= 10; i++) {
            server.courierMessage(orderId, "第" + i + "条");
        }
        UnreadMessageManager.getInstance().add(orderId, 2);
        ChatActivity chat = open().get();
        assertEquals(orderId, AppEnv.order_id);
        assertEquals(0, UnreadMessageManager.getInstance().getUnreadCount(orderId));
        pullHistory(chat, 10);
        assertEquals("第10条", rows(chat).get(9).text_message);
        pullHistory(chat, 12);
        assertEquals("请下楼取件", rows(chat).get(1).text_message);
        ((PullToRefreshListView) chat.findViewById(R.id.list_view)).getRefreshableView().setSelection(0);
        MessageModel first = rows(chat).get(0);
        String shown = new SimpleDateFormat("yyyy年MM月dd日 " + (new Date(first.create_time).getHours() > 11 ? "下午" : "上午") + " HH:mm")
                .format(new Date(first.create_time));
        assertEquals(shown, ((TextView) row(chat, 0).findViewById(R.id.message_time)).getText().toString());
        assertEquals(View.GONE, row(chat, 1).findViewById(R.id.message_time).getVisibility()); // within 5 minutes
        PullToRefreshListView pull = (PullToRefreshListView) chat.findViewById(R.id.list_view);
        pull.doPullRefreshing(false, 0);
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(pull, "mPullRefreshEnabled"));
        assertEquals(12, rows(chat).size());
        // the same chat opened again shows every row it pulled
        ChatActivity again = open().get();
        waitFor(() -> rows(again).size() == 12);
    }

    // A text is shown at once, sent, and marked sent with the server's id; a blank one is not sent.
    @Test
    public void sendText() throws Exception {
        ChatActivity chat = open().get();
        EditText field = (EditText) chat.findViewById(R.id.send_text_content);
        field.setText("   ");
        chat.findViewById(R.id.send_text_bt).performClick();
        assertEquals(0, rows(chat).size());
        assertEquals("", field.getText().toString());
        field.setText(" 放在门卫 ");
        chat.findViewById(R.id.send_text_bt).performClick();
        final MessageModel sent = rows(chat).get(0);
        assertEquals("放在门卫", sent.text_message);
        assertEquals(MessageModel.STATUS.SENDING, sent.getStatus());
        waitFor(() -> sent.getStatus() == MessageModel.STATUS.SEND_SUCCESS);
        assertEquals(sent.id, serverHistory().get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals("放在门卫", serverHistory().get(0).getAsJsonObject().get("text_message").getAsString());
    }

    // Hold to record, release: the recording is uploaded and sent; under 1 s it is dropped,
    // and sliding up out of the bottom strip deletes it.
    @Test
    public void recordAndSendVoice() throws Exception {
        ChatActivity chat = open().get();
        chat.findViewById(R.id.send_text_switch).performClick();
        View hold = chat.findViewById(R.id.send_audio_bt);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.send_audio_layout).getVisibility());

        touch(hold, MotionEvent.ACTION_DOWN, 2000);
        PopupWindow popup = shadowOf(MainApplication.getContext()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        touch(hold, MotionEvent.ACTION_UP, 2000);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.record_time_short_layout).getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(popup.isShowing());

        touch(hold, MotionEvent.ACTION_DOWN, 2000);
        touch(hold, MotionEvent.ACTION_MOVE, 100);
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.record_delete_layout).getVisibility());
        touch(hold, MotionEvent.ACTION_UP, 100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, rows(chat).size());

        record(chat);
        final MessageModel voice = rows(chat).get(0);
        assertEquals(3, voice.voice_time);
        waitFor(() -> voice.getStatus() == MessageModel.STATUS.SEND_SUCCESS);
        assertEquals(voice.voice_url, serverHistory().get(0).getAsJsonObject().get("voice_url").getAsString());
        assertEquals(3, serverHistory().get(0).getAsJsonObject().get("voice_time").getAsInt());
    }

    /** Holds the voice button for 3.5 s while the microphone records AMR, and lets go. */
    private static void record(ChatActivity chat) throws Exception {
        View hold = chat.findViewById(R.id.send_audio_bt);
        touch(hold, MotionEvent.ACTION_DOWN, 2000);
        String file = ReflectionHelpers.getField(RecordManager.getInstance(), "fileName");
        Files.write(new File(file).toPath(), AMR); // what the microphone recorded
        ReflectionHelpers.setField(RecordManager.getInstance(), "startTime", System.currentTimeMillis() - 3500);
        touch(hold, MotionEvent.ACTION_UP, 2000);
        ShadowLooper.idleMainLooper();
    }

    // A tap on the courier's voice downloads it and plays it, the next tap stops it; a
    // voice whose file is gone and that never reached the server is "lost".
    @Test
    public void playVoice() throws Exception {
        server.courierVoice(orderId, AMR, 4);
        ChatActivity chat = open().get();
        pullHistory(chat, 1);
        final MessageModel voice = rows(chat).get(0);
        String path = FileDownloadManager.getInstance().getAudioPath(voice.voice_url);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        View bubble = row(chat, 0).findViewById(R.id.message_from_content_audio);
        bubble.performClick();
        assertEquals(MessageModel.STATUS.DOWNLOADING, voice.getStatus());
        waitFor(() -> voice.isPalying);
        assertTrue(Arrays.equals(AMR, Files.readAllBytes(new File(path).toPath())));
        ListView list = ((PullToRefreshListView) chat.findViewById(R.id.list_view)).getRefreshableView();
        ((MessageListAdapter) list.getAdapter()).notifyDataSetChanged(); // a new message redraws the list
        assertNotEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.from_message_load).getVisibility());
        bubble.performClick();
        assertFalse(voice.isPalying);
        bubble.performClick(); // from the cache now
        assertTrue(voice.isPalying);

        BaseRequest.HOST = "http://127.0.0.1:1"; // the server can't be reached
        chat.findViewById(R.id.send_text_switch).performClick();
        record(chat);
        final MessageModel mine = rows(chat).get(1);
        waitFor(() -> mine.getStatus() == MessageModel.STATUS.UPLOAD_FAIL);
        new File(mine.local_path).delete();
        row(chat, 1).findViewById(R.id.message_to_content_audio).performClick();
        assertEquals("语音文件丢失", ShadowToast.getTextOfLatestToast());
    }

    // A text that failed to go out is sent again from its error icon.
    @Test
    public void resendFailedMessage() throws Exception {
        ChatActivity chat = open().get();
        BaseRequest.HOST = "http://127.0.0.1:1";
        ((EditText) chat.findViewById(R.id.send_text_content)).setText("到了吗");
        chat.findViewById(R.id.send_text_bt).performClick();
        final MessageModel text = rows(chat).get(0);
        waitFor(() -> text.getStatus() == MessageModel.STATUS.SEND_FIAL);
        View error = row(chat, 0).findViewById(R.id.to_message_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        AppEnv.initHost(); // back online
        error.performClick();
        assertTrue(text.has_try);
        waitFor(() -> text.getStatus() == MessageModel.STATUS.SEND_SUCCESS);
        assertEquals(1, serverHistory().size());
        assertEquals(MessageModel.STATUS.SEND_SUCCESS, rows(open().get()).get(0).getStatus());
    }

    // A run of 8 or more digits in a message dials from the menu; 7 digits are plain text.
    @Test
    public void callNumberFromChat() throws Exception {
        server.courierMessage(orderId, "门牌1234567，有事打13800000109");
        ChatActivity chat = open().get();
        pullHistory(chat, 1);
        TextView text = (TextView) row(chat, 0).findViewById(R.id.message_from_content_text);
        Spanned shown = (Spanned) text.getText();
        TouchableSpan[] spans = shown.getSpans(0, shown.length(), TouchableSpan.class);
        assertEquals(1, spans.length);
        int at = shown.getSpanStart(spans[0]) + 2;
        Layout layout = text.getLayout();
        float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at);
        float y = text.getTotalPaddingTop() + layout.getLineTop(layout.getLineForOffset(at)) + 1;
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals("拨打:13800000109", ((TextView) menu.findViewById(1)).getText().toString());
        menu.findViewById(1).performClick();
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000109", call.getData().toString());
    }

    // A NEW_MESSAGE push fetches the courier's messages and confirms them; the open chat
    // shows them (one it already has is not shown twice); for a chat not on screen they count as
    // unread and notify.
    @Test
    public void receiveNewMessages() throws Exception {
        server.courierMessage(orderId, "我在楼下");
        List<String> late = server.takePushes(phone);
        ActivityController<ChatActivity> open = open();
        final ChatActivity chat = open.get();
        pullHistory(chat, 1);
        push(10001, late.get(0));
        waitFor(() -> getList().size() == 0); // confirmed
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(chat).size());
        server.courierMessage(orderId, "快点下来");
        deliverPushes();
        waitFor(() -> rows(chat).size() == 2);
        assertEquals("快点下来", rows(chat).get(1).text_message);
        assertEquals(0, UnreadMessageManager.getInstance().getUnreadCount(orderId));

        open.pause();
        int id = server.courierMessage(orderId, "好的");
        deliverPushes();
        waitFor(() -> UnreadMessageManager.getInstance().getUnreadCount(orderId) == 1);
        Notification n = shadowOf(MainApplication.notificationManager).getNotification(id);
        assertEquals("顺丰速运: 好的", n.tickerText.toString());
    }

    private JsonArray getList() throws Exception {
        return rpc("/customer/message/get_list", token, "{\"order_id_list\":[]}").getAsJsonArray("message_list");
    }

    // The time separators: a time after more than 5 minutes, the date as well on another day; my
    // messages not (yet) sent neither show one nor count.
    @Test
    public void timeSeparators() {
        long day = AppUtils.getDayStart(System.currentTimeMillis()) - 86400000L;
        long[] times = {day + 10 * HOUR, day + 10 * HOUR + 3 * MINUTE, day + 10 * HOUR + 6 * MINUTE,
                day + 10 * HOUR + 9 * MINUTE, day + 33 * HOUR};
        List<MessageModel> list = new ArrayList<MessageModel>();
        for (long t : times) {
            MessageModel m = new MessageModel();
            m.create_time = t;
            m.character = MessageModel.SOURCE.FROM;
            list.add(m);
        }
        list.get(2).character = MessageModel.SOURCE.TO; // mine, failed
        list.get(2).setStatus(MessageModel.STATUS.SEND_FIAL);
        MessageManager.getInstance().disposeMessageList(list);
        boolean[][] shown = {{true, true}, {false, false}, {false, false}, {true, false}, {true, true}};
        for (int i = 0; i < shown.length; i++) {
            assertEquals("time " + i, shown[i][0], list.get(i).is_show_time);
            assertEquals("date " + i, shown[i][1], list.get(i).is_show_month);
        }
    }

    // Unread counts are kept per order: opening one order's chat clears its count and its
    // notifications only.
    @Test
    public void unreadCountsPerOrder() throws Exception {
        int other = newOrder();
        int a = server.courierMessage(orderId, "一");
        server.courierMessage(orderId, "二");
        int b = server.courierMessage(other, "三");
        deliverPushes();
        waitFor(() -> UnreadMessageManager.getInstance().getUnreadCount(other) == 1);
        assertEquals(2, UnreadMessageManager.getInstance().getUnreadCount(orderId));
        assertEquals(3, shadowOf(MainApplication.notificationManager).size());
        open();
        assertEquals(0, UnreadMessageManager.getInstance().getUnreadCount(orderId));
        assertEquals(1, UnreadMessageManager.getInstance().getUnreadCount(other));
        assertNull(shadowOf(MainApplication.notificationManager).getNotification(a));
        assertEquals("顺丰速运: 三", shadowOf(MainApplication.notificationManager).getNotification(b).tickerText.toString());
    }
}
