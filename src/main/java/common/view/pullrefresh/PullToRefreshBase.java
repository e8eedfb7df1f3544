/*
 * Drives pull-to-refresh by scrolling this whole layout rather than moving its children. Touch
 * events decide whether a pull starts, the scroll offset follows the finger at half speed, and on
 * release the header or footer either snaps back or stays shown while the listener loads.
 * Subclasses supply the pulled view and report when its content is at the top or the end. The
 * gesture state (mDownY, mPullMode, mPullStartY, mPullStartScroll) lives across one touch
 * sequence. All animated scrolls share one Scroller stepped by a posted Runnable, and each new
 * scroll or pull cancels the pending step first, so two animations never fight over the offset.
 */
package common.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import common.view.pullrefresh.ILoadingLayout.State;

/**
 * A vertical LinearLayout holding the refreshable view T between a header and a footer
 * LoadingLayout. The header sits just above the top edge and the footer just below the bottom
 * edge; pulling scrolls this layout to bring them in.
 * <p>
 * Pull down (content at its top, pull-refresh enabled) further than the header's size and let go:
 * the header stays on screen refreshing and onPullDownToRefresh is called, until
 * onPullDownRefreshComplete. Pull up (content at its end, pull-load enabled, more data, footer
 * visible) works the same way with the footer and onPullUpToRefresh, until
 * onPullUpRefreshComplete. With scroll-load enabled, a subclass starts the load when the content
 * is scrolled to its end, and the pull-up gesture is off.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {

        public void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

        public void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
    }

    /** Finger distance per pixel of pull. */
    private static final float OFFSET_RATIO = 2f;
    /**
     * Length in milliseconds of every animated scroll started by smoothScrollTo.
     */
    private static final int SCROLL_DURATION = 200;

    /**
     * Which edge the current touch sequence is pulling. It stays PULL_NONE until detectPull picks
     * one, and it is reset on ACTION_DOWN, ACTION_UP and ACTION_CANCEL.
     */
    private static final int PULL_NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;

    private T mRefreshableView;
    private LoadingLayout mHeaderLayout;
    private LoadingLayout mFooterLayout;
    private OnRefreshListener<T> mRefreshListener;

    /**
     * Defaults: pull down is on, pull up and scroll-load are off, and more data is assumed.
     */
    private boolean mPullRefreshEnabled = true;
    private boolean mPullLoadEnabled = false;
    private boolean mScrollLoadEnabled = false;
    private boolean mHasMoreData = true;

    private int mTouchSlop;
    /**
     * Y of the last ACTION_DOWN, used as the reference for the touch-slop test in detectPull.
     */
    private float mDownY;
    private int mPullMode = PULL_NONE;
    /**
     * Finger Y and scroll offset at the moment a pull was detected. Moves are measured from here,
     * so a pull that starts while the header is already partly shown continues from that offset
     * instead of jumping.
     */
    private float mPullStartY;
    private int mPullStartScroll;

    private Scroller mScroller;
    /**
     * One animation step: it applies the Scroller's current offset and reposts itself about every
     * 16 ms until the Scroller reports that it has finished.
     */
    private Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(0, mScroller.getCurrY());
                if (!mScroller.isFinished()) {
                    postDelayed(this, 16);
                }
            }
        }
    };

    /**
     * The child order header, content, footer is what makes a negative scroll reveal the header
     * and a positive scroll reveal the footer.
     */
    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScroller = new Scroller(context);

        mHeaderLayout = new LoadingLayout(context, true);
        mFooterLayout = new LoadingLayout(context, false);
        mRefreshableView = createRefreshableView(context, attrs);

        // The negative top margin puts the header above the top edge, so the refreshable view
        // starts at the top and fills the whole height; the footer follows below the bottom edge.
        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                mHeaderLayout.getContentSize());
        headerParams.topMargin = -mHeaderLayout.getContentSize();
        addView(mHeaderLayout, headerParams);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // The footer's height is fixed to its content size, so scrolling by exactly that amount
        // shows it whole; startLoading relies on this.
        addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
                mFooterLayout.getContentSize()));
    }

    /** Creates the view that is pulled; called once, from the constructor. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the content shows its very top, so a pull down may start. */
    protected abstract boolean isReadyForPullDown();

    /** Whether the content shows its very end, so a pull up (or a scroll load) may start. */
    protected abstract boolean isReadyForPullUp();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
        mRefreshListener = refreshListener;
    }

    public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
        mPullRefreshEnabled = pullRefreshEnabled;
    }

    public void setPullLoadEnabled(boolean pullLoadEnabled) {
        mPullLoadEnabled = pullLoadEnabled;
    }

    public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
        mScrollLoadEnabled = scrollLoadEnabled;
    }

    protected boolean isScrollLoadEnabled() {
        return mScrollLoadEnabled;
    }

    protected boolean hasMoreData() {
        return mHasMoreData;
    }

    /** The footer that shows the load state: the pull-up footer here. */
    public LoadingLayout getFooterLoadingLayout() {
        return mFooterLayout;
    }

    /**
     * Without more data the footer says so, and neither a pull up nor a scroll load starts.
     */
    public void setHasMoreData(boolean hasMoreData) {
        // A footer that is mid-load keeps REFRESHING. onPullUpRefreshComplete reads mHasMoreData
        // later and picks RESET or NO_MORE_DATA at that point.
        mHasMoreData = hasMoreData;
        LoadingLayout footer = getFooterLoadingLayout();
        if (footer.getState() != State.REFRESHING) {
            footer.setState(hasMoreData ? State.RESET : State.NO_MORE_DATA);
        }
    }

    /**
     * After delayMillis, shows the header refreshing (scrolling to it smoothly or at once) and
     * calls onPullDownToRefresh, as if the user had pulled.
     */
    public void doPullRefreshing(final boolean smoothScroll, final long delayMillis) {
        // startRefreshing does not check the current state, so every call reaches the listener
        // once its delay passes.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                startRefreshing(smoothScroll);
            }
        }, delayMillis);
    }

    /** Ends a pull-down refresh: the header goes back out of sight. Does nothing otherwise. */
    public void onPullDownRefreshComplete() {
        if (mHeaderLayout.getState() == State.REFRESHING) {
            mHeaderLayout.setState(State.RESET);
            // Only a negative offset means the header is showing; a positive offset belongs to the
            // footer and is left alone here.
            if (getScrollY() < 0) {
                smoothScrollTo(0);
            }
        }
    }

    /** Ends a pull-up or scroll load: the footer goes back to its idle or no-more-data state. */
    public void onPullUpRefreshComplete() {
        LoadingLayout footer = getFooterLoadingLayout();
        if (footer.getState() == State.REFRESHING) {
            footer.setState(mHasMoreData ? State.RESET : State.NO_MORE_DATA);
        }
        // This runs whether or not the footer was refreshing, so a pulled footer left on screen is
        // always brought back.
        if (getScrollY() > 0) {
            smoothScrollTo(0);
        }
    }

    /** Hands the over-scroll mode on to the refreshable view, whose edges are the ones seen. */
    @Override
    public void setOverScrollMode(int overScrollMode) {
        super.setOverScrollMode(overScrollMode);
        // View's constructor calls this before the refreshable view exists.
        if (mRefreshableView != null) {
            mRefreshableView.setOverScrollMode(overScrollMode);
        }
    }

    /**
     * Scrolling to minus the header size leaves exactly the header on screen above the content.
     * The listener is called after the state and scroll are set, so a listener that completes at
     * once sees a REFRESHING header and scrolls it back out.
     */
    private void startRefreshing(boolean smoothScroll) {
        mHeaderLayout.setState(State.REFRESHING);
        int y = -mHeaderLayout.getContentSize();
        if (smoothScroll) {
            smoothScrollTo(y);
        } else {
            // Cancels any running animation so that its next step cannot overwrite the jump.
            removeCallbacks(mScrollRunnable);
            scrollTo(0, y);
        }
        if (mRefreshListener != null) {
            mRefreshListener.onPullDownToRefresh(this);
        }
    }

    /**
     * Shows the footer loading and calls onPullUpToRefresh, unless a load is already running. A
     * pulled footer stays on screen until the load completes.
     */
    protected void startLoading() {
        LoadingLayout footer = getFooterLoadingLayout();
        // Guards against a second load, for example when a scroll-state change fires again while
        // the first load is running.
        if (footer.getState() == State.REFRESHING) {
            return;
        }
        footer.setState(State.REFRESHING);
        // With scroll-load the footer is a list row that is already on screen, so the layout
        // itself does not scroll.
        if (!mScrollLoadEnabled) {
            smoothScrollTo(footer.getContentSize());
        }
        if (mRefreshListener != null) {
            mRefreshListener.onPullUpToRefresh(this);
        }
    }

    /**
     * A refresh that is already running blocks a second pull down; the header stays where
     * startRefreshing put it.
     */
    private boolean canPullDown() {
        return mPullRefreshEnabled && mHeaderLayout.getState() != State.REFRESHING
                && isReadyForPullDown();
    }

    /**
     * Scroll-load turns the pull-up gesture off entirely, and a footer whose visibility is not
     * VISIBLE blocks it too.
     */
    private boolean canPullUp() {
        return mPullLoadEnabled && !mScrollLoadEnabled && mHasMoreData
                && mFooterLayout.getVisibility() == VISIBLE
                && mFooterLayout.getState() != State.REFRESHING && isReadyForPullUp();
    }

    /** Starts a pull once the finger has moved past the touch slop in a pullable direction. */
    private boolean detectPull(float y) {
        // Example: with a touch slop of 24 px, a finger 20 px below mDownY is ignored, while 30 px
        // below starts a pull down if canPullDown holds. A refused direction does not lock
        // anything in, because the next move is tested again from mDownY.
        float deltaY = y - mDownY;
        if (Math.abs(deltaY) <= mTouchSlop) {
            return false;
        }
        if (deltaY > 0 && canPullDown()) {
            mPullMode = PULL_DOWN;
        } else if (deltaY < 0 && canPullUp()) {
            mPullMode = PULL_UP;
        } else {
            return false;
        }
        // A pull takes over from any settle animation. Its start is recorded at the slop point, so
        // the first slop pixels never move the layout.
        removeCallbacks(mScrollRunnable);
        mPullStartY = y;
        mPullStartScroll = getScrollY();
        return true;
    }

    /**
     * The gesture is taken from the child only once detectPull has picked a direction; until then
     * the child scrolls as usual, and afterwards the rest of the sequence goes to onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = event.getY();
            mPullMode = PULL_NONE;
            break;
        case MotionEvent.ACTION_MOVE:
            if (mPullMode == PULL_NONE) {
                detectPull(event.getY());
            }
            break;
        }
        return mPullMode != PULL_NONE;
    }

    /**
     * Moves the pull after interception. It also handles whole gestures that start where no child
     * consumed the down event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Reached only where no child takes the touch, e.g. an empty area.
            mDownY = event.getY();
            mPullMode = PULL_NONE;
            // Returning true claims the sequence so that later moves arrive here; otherwise the
            // touch is left alone.
            return canPullDown() || canPullUp();
        case MotionEvent.ACTION_MOVE:
            if (mPullMode == PULL_NONE) {
                detectPull(event.getY());
                // Keeps the sequence even though no pull has started yet, so detection can be
                // retried on later moves.
                return true;
            }
            // Example: a finger 100 px below mPullStartY gives an offset of 50. In a pull down
            // from scroll 0, the layout then scrolls to -50 and the header is told it is pulled 50
            // px.
            int offset = (int) ((event.getY() - mPullStartY) / OFFSET_RATIO);
            if (mPullMode == PULL_DOWN) {
                // Clamped to 0 so that reversing a pull down never scrolls the footer in; the
                // pull-up branch is clamped the other way.
                int y = Math.min(0, mPullStartScroll - offset);
                scrollTo(0, y);
                // The header receives the visible height it is pulled to, as a positive number; on
                // release its state decides between refresh and snap back.
                mHeaderLayout.onPull(-y);
            } else {
                int y = Math.max(0, mPullStartScroll - offset);
                scrollTo(0, y);
                mFooterLayout.onPull(y);
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // ACTION_CANCEL counts as a release, so a gesture taken away mid-pull still ends in a
            // refresh or a snap back.
            if (mPullMode == PULL_DOWN) {
                if (mHeaderLayout.getState() == State.RELEASE_TO_REFRESH) {
                    startRefreshing(true);
                } else {
                    mHeaderLayout.setState(State.RESET);
                    smoothScrollTo(0);
                }
            } else if (mPullMode == PULL_UP) {
                if (mFooterLayout.getState() == State.RELEASE_TO_REFRESH) {
                    startLoading();
                } else {
                    mFooterLayout.setState(State.RESET);
                    smoothScrollTo(0);
                }
            }
            // Clears the mode so the next sequence starts undecided.
            mPullMode = PULL_NONE;
            return true;
        }
        // Other actions, such as extra pointers going down, are not handled.
        return false;
    }

    /**
     * Animates from the current offset to y over SCROLL_DURATION. Any earlier animation is dropped
     * first, so its pending step cannot jump back to the old target.
     */
    private void smoothScrollTo(int y) {
        removeCallbacks(mScrollRunnable);
        int startY = getScrollY();
        // There is nothing to animate, and returning here also avoids a zero-length scroll.
        if (startY == y) {
            return;
        }
        mScroller.startScroll(0, startY, 0, y - startY, SCROLL_DURATION);
        // Steps are posted with a delay rather than run from computeScroll, so they advance on the
        // message queue clock even when nothing is drawn.
        post(mScrollRunnable);
    }
}
