/*
 * Fits the pull logic to a ScrollView, reading the top and the end from its scroll offset compared
 * with its one child's height.
 */
package common.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * PullToRefreshBase around a ScrollView; its content is the ScrollView's single child.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        return new ScrollView(context);
    }

    @Override
    protected boolean isReadyForPullDown() {
        // Pull down is allowed only with the scroll view at its very top; a scroll view without
        // content counts as at the top.
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullUp() {
        ScrollView scrollView = getRefreshableView();
        View child = scrollView.getChildAt(0);
        // Example: a 1000 px child in a 600 px view is at its end from scroll 400. A child shorter
        // than the view always is, and without a child pull up never starts.
        return child != null
                && scrollView.getScrollY() >= child.getHeight() - scrollView.getHeight();
    }
}
