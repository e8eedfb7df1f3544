/*
 * Fits the pull logic to a ListView. The top and end are judged from the first and last data rows
 * against the list's padding, with header and footer rows handled by position arithmetic. The view
 * listens to the list's own scroll states to start scroll-loads through the base class's
 * startLoading.
 */
package common.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * PullToRefreshBase around a ListView. With scroll-load enabled the loading footer is the list's
 * last row, and the load starts when the list comes to rest with its last data row fully shown.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements
        AbsListView.OnScrollListener {

    /**
     * Created the first time scroll-load is enabled and never removed from the list afterwards;
     * only its visibility follows the setting.
     */
    private LoadingLayout mLoadMoreFooter;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        // Registers this view itself as the scroll listener. Replacing that listener from outside
        // would stop onScrollStateChanged, and with it scroll-load.
        listView.setOnScrollListener(this);
        return listView;
    }

    /**
     * The first enable adds the footer row to the list, so callers enable it before setAdapter.
     */
    @Override
    public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
        super.setScrollLoadEnabled(scrollLoadEnabled);
        if (scrollLoadEnabled) {
            if (mLoadMoreFooter == null) {
                mLoadMoreFooter = new LoadingLayout(getContext(), false);
                mLoadMoreFooter.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, mLoadMoreFooter.getContentSize()));
                // The false flag makes the row unselectable, so tapping it does nothing, and no
                // data object is attached.
                getRefreshableView().addFooterView(mLoadMoreFooter, null, false);
            }
            mLoadMoreFooter.setVisibility(View.VISIBLE);
        } else if (mLoadMoreFooter != null) {
            mLoadMoreFooter.setVisibility(View.GONE);
        }
    }

    /** The list's footer row with scroll-load enabled, the pull-up footer otherwise. */
    @Override
    public LoadingLayout getFooterLoadingLayout() {
        // The base class reaches the footer only through this method, so setHasMoreData,
        // startLoading and onPullUpRefreshComplete all act on the list row while scroll-load is
        // on.
        if (isScrollLoadEnabled()) {
            return mLoadMoreFooter;
        }
        return super.getFooterLoadingLayout();
    }

    @Override
    protected boolean isReadyForPullDown() {
        ListView listView = getRefreshableView();
        Adapter adapter = listView.getAdapter();
        // A missing or empty adapter counts as being at the top, so pull down still works on an
        // empty list.
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        if (listView.getFirstVisiblePosition() == 0 && listView.getChildCount() > 0) {
            // Ready only when the first row's top has not moved above the top padding, meaning the
            // list is not scrolled even partway.
            return listView.getChildAt(0).getTop() >= listView.getPaddingTop();
        }
        return false;
    }

    @Override
    protected boolean isReadyForPullUp() {
        ListView listView = getRefreshableView();
        Adapter adapter = listView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            // Unlike pull down, an empty list never counts as being at its end, so no load starts
            // without data.
            return false;
        }
        // Example: 20 data rows plus 1 footer row give getCount 21 and lastDataRow 19. Footer rows
        // are excluded so that the loading row itself does not need to be visible.
        int lastDataRow = listView.getCount() - 1 - listView.getFooterViewsCount();
        int first = listView.getFirstVisiblePosition();
        // The second test covers a list scrolled so far that its first visible position lies past
        // the last data row, with only footers showing.
        if (listView.getLastVisiblePosition() < lastDataRow || lastDataRow < first) {
            return false;
        }
        // Child indices count from the first visible position, so row 19 with first visible
        // position 12 is child 7.
        View child = listView.getChildAt(lastDataRow - first);
        return child != null
                && child.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Checked both at IDLE and when a fling starts. A fling that begins with the last row
        // already fully shown therefore starts the load early, and startLoading ignores repeats
        // while loading.
        if (isScrollLoadEnabled() && hasMoreData()
                && (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING)
                && isReadyForPullUp()) {
            startLoading();
        }
    }

    /**
     * Not needed, because loading is decided from scroll-state changes only.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }
}
