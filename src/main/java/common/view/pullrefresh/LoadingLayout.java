/*
 * Builds its two children in the constructor and then changes them only through setState, which
 * both onPull and outside callers use. mState holds the current state, and setState ignores a
 * repeat, so the views change only on a real state change. getContentSize gives the pull distance,
 * 60dp in pixels, past which a release refreshes.
 */
package common.view.pullrefresh;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Header or footer of a PullToRefreshBase: a small spinner and a hint text, built in code. The
 * hint follows the state; the spinner shows only while refreshing.
 */
public class LoadingLayout extends LinearLayout implements ILoadingLayout {

    private static final int CONTENT_SIZE_DIP = 60;

    private final boolean mIsHeader;
    private final int mContentSize;
    private final ProgressBar mProgressBar;
    private final TextView mHintView;
    private State mState = State.NONE;

    public LoadingLayout(Context context, boolean isHeader) {
        super(context);
        mIsHeader = isHeader;
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 3, 60 * 3 + 0.5 = 180.5, which the cast turns into 180px.
        mContentSize = (int) (CONTENT_SIZE_DIP * density + 0.5f);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mHintView = new TextView(context);
        mHintView.setTextSize(14);
        mHintView.setTextColor(Color.GRAY);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int) (8 * density + 0.5f);
        addView(mHintView, lp);

        // mState starts as NONE, so this first setState(RESET) passes the equality check and sets
        // the pull hint.
        setState(State.RESET);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A ListView lays out its footer views even when they are GONE, so a hidden footer must
        // take no height itself.
        if (getVisibility() == GONE) {
            // Reports the given width with zero height, and the children are not measured.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public int getContentSize() {
        return mContentSize;
    }

    @Override
    public State getState() {
        return mState;
    }

    /**
     * While pulled, the hint says whether letting go now would refresh (pulled further than the
     * content size) or not.
     */
    @Override
    public void onPull(float scrollValue) {
        // A pull during a refresh or after the data has run out must not overwrite those hints.
        if (mState == State.REFRESHING || mState == State.NO_MORE_DATA) {
            return;
        }
        // Example: with a content size of 180px, a pull of 200 shows the release hint and a pull
        // of 150 shows the pull hint.
        setState(scrollValue > mContentSize ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
    }

    @Override
    public void setState(State state) {
        if (mState == state) {
            return;
        }
        mState = state;
        // Only REFRESHING shows the spinner; LOADING gets the same text without it.
        mProgressBar.setVisibility(state == State.REFRESHING ? VISIBLE : GONE);
        switch (state) {
        case RELEASE_TO_REFRESH:
            mHintView.setText(mIsHeader ? "松开后刷新" : "松开后加载");
            break;
        case REFRESHING:
        case LOADING:
            mHintView.setText(mIsHeader ? "正在刷新..." : "正在加载...");
            break;
        case NO_MORE_DATA:
            mHintView.setText("没有更多数据了");
            break;
        // Every state not named above, such as RESET and PULL_TO_REFRESH, shows the pull hint.
        default:
            mHintView.setText(mIsHeader ? "下拉可以刷新" : "上拉加载更多");
            break;
        }
    }
}
