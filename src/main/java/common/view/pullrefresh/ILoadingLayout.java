package common.view.pullrefresh;

/**
 * 刷新Layout的接口定义
 */
public interface ILoadingLayout {

    /**
     * 获取Content View的大小
     */
    public int getContentSize();

    /**
     * 获取当前状态
     */
    public State getState();

    /**
     * 刷新View进行滚动
     */
    public void onPull(float scrollValue);

    /**
     * 设置下拉刷新UI的状态
     */
    public void setState(State state);


    /**
     * Code can rely on ordinal() and compareTo. NONE comes first, so reordering the constants
     * changes those values.
     */
    public enum State {
        NONE,
        /**
         * reset
         */
        RESET,
        /**
         * Pull to Refresh
         */
        PULL_TO_REFRESH,

        /**
         * Release to Refresh
         */
        RELEASE_TO_REFRESH,

        /**
         * Refreshing
         */
        REFRESHING,
        /**
         * Loading
         */
        @Deprecated
        LOADING,
        /**
         * NO more data
         */
        NO_MORE_DATA
    }
}
