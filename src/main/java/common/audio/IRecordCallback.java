package common.audio;

/**
 * updateTime gets remaining seconds, only in the last ten; onEnd gets duration in milliseconds.
 */
public interface IRecordCallback {

    /**
     * 录音开始
     * @param fileName 文件名称
     */
    public void onStart(String fileName);

    /**
     * 录音结束
     * @param fileName 文件名称
     */
    public void onEnd(String fileName, long duration);

    /**
     * 录音已取消
     */
    public void onCancel();

    /**
     * 录音剩余时间
     */
    public void updateTime(int time);
    
    /**
     * 更新录音音量
     * @param db
     */
    public void updateMicAmplitude(float db);
}
