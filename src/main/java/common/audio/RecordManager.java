/*
 * Records microphone audio to an AMR file through one shared MediaRecorder, and ends any playback
 * first. startRecord builds the recorder, starts a 200 ms timer task and starts an amplitude poll
 * on the main handler. The timer task reports the remaining seconds once 50 s have elapsed and
 * stops the recording at the 60 s limit. stop reports either onCancel or onEnd with the elapsed
 * time, then reset clears the callback, releases the recorder and cancels both the timer and the
 * poll.
 */
package common.audio;

import android.media.MediaRecorder;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;

import common.utils.DebugLog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 录音管理类
 */
public class RecordManager {
    private long startTime;
    private long endTime;
    public static String TAG = "record";
    private static RecordManager mInstance = new RecordManager();
    private MediaRecorder mMediaRecorder;
    private String fileName;
    private IRecordCallback callBack;
    /**
     * 最大时长
     */
    public static final int MAX_LENGTH = 60000;
    private int BASE = 600;
    /**
     * Delay in milliseconds between amplitude polls posted to the main handler.
     */
    private int SPACE = 200;

    Timer timer;
    TimerTask task;

    private void initTime() {

        timer = new Timer();
        task = new TimerTask() {

            @Override
            public void run() {
                long time = System.currentTimeMillis() - startTime;
                // For example, at 50400 ms elapsed it reports round(9.6) = 10 seconds left.
                if (time >= 50000 && callBack != null) {
                    callBack.updateTime(Math
                            .round((MAX_LENGTH - time) / (float) 1000));
                }
                if (time >= MAX_LENGTH) {
                    // This stop runs on the timer thread, and stop is synchronized; with isCancel
                    // false the callback receives onEnd with the full duration.
                    stop(false);
                }
            }
        };

    }

    private RecordManager() {

    }

    public static RecordManager getInstance() {
        return mInstance;
    }

    public void startRecord(IRecordCallback callBack) {
        DebugLog.v(TAG, "========startRecord=========");
        // While a recording is in progress a second start does nothing, and the existing callback
        // stays in place.
        if (mMediaRecorder != null) {
            DebugLog.v(TAG, "========startRecord=========this.mMediaRecorder != null");
            return;
        }
        PlayManager.getInstance().stop();
        init();
        DebugLog.v(TAG, "====startRecord====init=========");
        this.callBack = callBack;
        try {
            mMediaRecorder.prepare();
            startTime = System.currentTimeMillis();
            initTime();
            // The task ticks every 200 ms starting at once; timer and task are rebuilt for each
            // recording because reset cancels them.
            timer.schedule(task, 0, 200);

            mMediaRecorder.start();

            this.callBack.onStart(fileName);
            // Starts the amplitude poll, which reposts itself on the main handler until the
            // recorder is cleared.
            updateMicStatus();
        } catch (IllegalStateException e) {
            DebugLog.v(TAG, "========startRecord=========e:" + e.toString());
            e.printStackTrace();
            reset();
        } catch (IOException e) {
            DebugLog.v(TAG, "========startRecord=========e:" + e.toString());
            e.printStackTrace();
            reset();
        }

    }

    public synchronized void stop(boolean isCancel) {
        DebugLog.v(TAG, "========stop=========isCancel:" + isCancel);
        // The callback is notified before reset nulls it, so a second stop finds it null and only
        // resets again.
        if (callBack != null) {
            DebugLog.v(TAG, "========stop====onend=====");
            if (isCancel)
                callBack.onCancel();
            else
                callBack.onEnd(fileName, System.currentTimeMillis() - startTime);
        }
        try {
            reset();
        } catch (Exception e) {
            DebugLog.v(TAG, "========stop=========e:" + e.toString());
            // Dropping the reference keeps the next startRecord from treating the broken recorder
            // as still active.
            mMediaRecorder = null;
        }
    }

    private void init() {

        mMediaRecorder = new MediaRecorder();

        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        mMediaRecorder.setMaxDuration(MAX_LENGTH);
        // The file name is the current time in milliseconds, with no extension, under
        // AppEnv.ADUIO_PATH.
        fileName = AppEnv.ADUIO_PATH + "/" + System.currentTimeMillis();
        mMediaRecorder.setOutputFile(fileName);

    }

    /**
     * MediaRecorder.stop throws if recording never started or stopped right after the start; the
     * exception is swallowed so the recorder is still released and the timer and handler callback
     * are still cleared.
     */
    private void reset() {
        callBack = null;
        fileName = null;
        try {
            if (mMediaRecorder != null) {
                try {
                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                }
                mMediaRecorder.reset();
                mMediaRecorder.release();
            }
        } catch (Exception e) {
        }
        // Removing the posted runnable ends the poll loop even if a tick is already queued.
        MainApplication.mHandler.removeCallbacks(mUpdateMicStatusTimer);
        if (timer != null) {
            timer.cancel();
            timer = null;
            task = null;
        }
        mMediaRecorder = null;
    }

    private synchronized void updateMicStatus() {
        if (mMediaRecorder != null) {
            // getMaxAmplitude gives the peak since the previous call, scaled here to a 0 to 1
            // ratio; for example, 16384 gives 0.5.
            float ratio = ((float) (mMediaRecorder.getMaxAmplitude()) / 32768.0f);
            DebugLog.v("fuck", "====1===db" + ratio);
            if (callBack != null)
                callBack.updateMicAmplitude(ratio);
            MainApplication.mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
        }
    }

    private Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            updateMicStatus();
        }
    };

}
