/*
 * Plays one audio file at a time through a single shared MediaPlayer and reports start and end to
 * a callback supplied by the caller. play tears down any current player first, so the previous
 * callback gets onEnd before the new one is stored. Completion, stop and each caught setup failure
 * all go through reset, which fires onEnd and releases the player.
 */
package common.audio;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * 播放语音管理类
 */
public class PlayManager {

    private static PlayManager mInstance = new PlayManager();

    MediaPlayer mMediaPlayer;
    IPlayCallback callback;

    private PlayManager() {

    }

    public static PlayManager getInstance() {
        return mInstance;
    }

    public void play(String fileName, IPlayCallback callback) {
        if (mMediaPlayer != null) {
            // Ending the old playback here notifies its callback and frees its player before the
            // new callback replaces it.
            reset();
        }
        this.callback = callback;
        try {
            init();
            mMediaPlayer.setDataSource(fileName);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    stop();
                }
            });
            // prepare is synchronous, so play blocks until the source is ready; start and onStart
            // run only if it succeeds.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            if (this.callback != null) {
                callback.onStart();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            reset();
        } catch (SecurityException e) {
            e.printStackTrace();
            reset();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            reset();
        } catch (IOException e) {
            e.printStackTrace();
            reset();
        }

    }

    private void reset() {

        if (callback != null) {
            callback.onEnd();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            callback = null;
        }

    }

    private void init() throws IllegalStateException, IOException {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.reset();

    }
    
    public void stop() {
        reset();
    }
}
