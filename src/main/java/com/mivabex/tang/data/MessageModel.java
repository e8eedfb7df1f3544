/*
 * A chat message as shown in the list, which fromTable and toTable convert to and from the
 * database Message row. It also serves as the playback callback for voice messages. onStart marks
 * the message as dealt with, queues UPDATE_MESSAGE_DEAL and starts a 200 ms timer that counts down
 * the remaining seconds and pushes them to the bound view holder on the main handler. onEnd
 * cancels that timer and resets the countdown, so it is expected after onStart. Fields without
 * @Expose exist only locally or in the database.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.db.table.Message;
import com.mivabex.tang.ui.chat.MessageListAdapter;

import common.audio.IPlayCallback;
import common.utils.DebugLog;

import java.util.Timer;
import java.util.TimerTask;

public class MessageModel implements IPlayCallback {


    public interface MESSAGE_TYPE{
        int TEXT  = 1;
        int AUDIO = 2;
    }

    public interface SOURCE{
        int TO = 1;
        int FROM = 2;
    }

    /**
     * Upload, send and download states; toTable and fromTable copy them as plain ints through the
     * status field.
     */
    public interface STATUS{
        int UPLOADING = 1;
        int UPLOAD_SUCESS = 2;
        int UPLOAD_FAIL = 3;
        int SENDING = 4;
        int SEND_SUCCESS = 5;
        int SEND_FIAL = 6;
        int DOWNLOADING = 7;
        int DOWNLOAD_SUCCESS = 8;
        int DOWNLOAD_FAIL = 9;
    }


    @Expose
    public int character;

    @Expose
    public int id;


    @Expose
    public int message_type;

    @Expose
    public String text_message;

    @Expose
    public int voice_time;

    @Expose
    public int order_id;

    @Expose
    public String voice_url;

    /**
     * Not exposed, so it stays out of JSON but is copied to and from the database row.
     */
    public String local_path;

    @Expose
    public long create_time;

    public long local_time;

    private int status;

    /**
     * Stored in the row's has_read column.
     */
    public int is_read;

    public int is_deal;

    @Expose
    public String head_url;

    /**
     * Seconds of audio left; it starts at voice_time and is reset to it by onEnd.
     */
    public int playTime;

    public boolean isPalying = false;

    public boolean willPlay = false;

    public boolean has_try = false;

    public boolean is_show_time = false;

    public boolean is_show_month = false;

    /**
     * The list row currently showing this message; every UI call checks it for null, since a row
     * may not be bound.
     */
    public MessageListAdapter.MessageItemHolder holder;

    Timer timer;

    TimerTask task;

    private long startPlayTime;


    @Override
    public void onStart() {
        isPalying = true;
        startPlayTime = System.currentTimeMillis();
        DbOpHandlerThread.getInstance().sendMessage(
                DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.UPDATE_MESSAGE_DEAL,new DbOpParam(null,id)));
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                // The long elapsed time is cast to int before the integer division. Example: with
                // voice_time 10 and 3500 ms elapsed, this gives 10 - 3 = 7. The value goes
                // negative if playback runs past voice_time.
                playTime = voice_time - (int)(System.currentTimeMillis() - startPlayTime)/1000;
                DebugLog.v("play","===========playtime:"+playTime);
                // The timer runs on its own thread, so the view update is posted to the main
                // handler.
                MainApplication.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(holder != null){
                            holder.updatePlayTime();
                        }
                    }
                });

            }
        };
        // First run at once, then every 200 ms, until onEnd cancels the timer.
        timer.schedule(task,0,200);
        this.is_deal = 1;
        if(holder != null){
            holder.startPlay();
        }

    }

    @Override
    public void onEnd() {
        isPalying = false;
        // Cancelling the timer is what stops the ticks; clearing task alone would not. If onEnd
        // comes with no prior onStart, timer is null and this is skipped.
        if(timer != null){
            task = null;
            timer.cancel();
        }
        playTime = voice_time;
        if(holder != null){
            holder.stopPlay();
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Copies the stored columns and sets playTime to the full voice length. The playback flags and
     * the holder keep their defaults.
     */
    public static MessageModel fromTable(Message message){

        MessageModel model = new MessageModel();
        model.character = message.character;
        model.id = message.id;
        model.message_type = message.message_type;

        model.text_message = message.text_message;
        model.voice_time = message.voice_time;
        model.order_id = message.order_id;

        model.voice_url = message.voice_url;
        model.local_path = message.local_path;
        model.create_time = message.create_time;

        model.local_time = message.local_time;
        model.status = message.status;
        model.is_deal = message.is_deal;

        model.is_read = message.has_read;
        model.head_url = message.head_url;
        model.playTime = message.voice_time;

        return model;
    }

    /**
     * The reverse mapping; playTime and the UI flags are not stored.
     */
    public Message toTable(){
        Message message = new Message();
        message.character = character;
        message.id = id;
        message.message_type = message_type;

        message.text_message = text_message;
        message.voice_time = voice_time;
        message.order_id = order_id;

        message.voice_url = voice_url;
        message.local_path = local_path;
        message.create_time = create_time;

        message.local_time = local_time;
        message.status = status;
        message.is_deal = is_deal;

        message.has_read = is_read;
        message.head_url = head_url;

        return message;
    }
}
