/*
 * Receives start and end notifications for one audio playback.
 */
package common.audio;

public interface IPlayCallback {
    /**
     * 播放开始
     */
    public void onStart();
    /**
     * 播放结束
     */
    public void onEnd();
}
