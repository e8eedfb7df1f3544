/*
 * A tab bar made of a horizontal row of equally weighted tab views split by thin dividers, with an
 * indicator strip along the bottom holding one cell per tab. addItem appends a tab and its
 * indicator cell and gives both the tab's position as their view id, so the two lists stay
 * parallel. setCurrentTab compares those ids with an index to decide which indicator shows its
 * highlight.
 */
package com.mivabex.tang.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivabex.tang.R;

import java.util.ArrayList;
import java.util.List;

public class CustomTabWidget extends RelativeLayout {
    private LinearLayout tabGroup;
    private LinearLayout tabHintGroup;
    /**
     * These sizes are raw pixels passed straight into layout params, so they do not scale with
     * screen density.
     */
    private final int bottomDividerHeight = 1;
    private final int tabHintHeight = 4;
    private final int tabDividerWidth = 1;

    private List<View> tabItemList = new ArrayList<View>();
    private List<View> tabHintList = new ArrayList<View>();

    public CustomTabWidget(Context context) {
        super(context);
        init();
    }

    public CustomTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        tabGroup = new LinearLayout(getContext());
        tabHintGroup = new LinearLayout(getContext());
        tabGroup.setOrientation(LinearLayout.HORIZONTAL);
        tabHintGroup.setOrientation(LinearLayout.HORIZONTAL);
        tabHintGroup.setId(1);
        tabGroup.setId(2);

        RelativeLayout.LayoutParams tabGroupParams = new LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        addView(tabGroup, tabGroupParams);

        RelativeLayout.LayoutParams tabhintParams = new LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, tabHintHeight);

        // Aligned to the bottom and added after the full-size tab row, the strip draws over the
        // row's lower edge.
        tabhintParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(tabHintGroup, tabhintParams);
    }

    public void addItem(View view) {
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        llParams.weight = 1;

        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                tabDividerWidth, LinearLayout.LayoutParams.MATCH_PARENT);

        // Dividers go between tabs, never before the first one. They are kept out of tabItemList,
        // so list positions still match the ids given below.
        if (tabGroup.getChildCount() > 0) {
            View dividerView = new View(getContext());
            dividerView.setBackgroundResource(R.color.tab_item_divider_bg);
            tabGroup.addView(dividerView, dividerParams);
        }

        tabGroup.addView(view, llParams);
        /**
         * 将序号作为设置当前指示的tab的标识
         */
        view.setId(tabItemList.size());
        tabItemList.add(view);

        LinearLayout.LayoutParams hintViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, tabHintHeight);
        // Each cell gets equal weight, matching the tab row's equal split, so one cell sits under
        // each tab.
        hintViewParams.weight = 1;

        View hintView = getTabHintView();

        tabHintGroup.addView(hintView, hintViewParams);
        /**
         * 将序号作为设置当前指示的tab的标识
         */
        hintView.setId(tabHintList.size());
        tabHintList.add(hintView);
    }

    private final int BACKGROUND_VIEW_ID = 3;
    private final int FRONT_VIEW_ID = 4;

    /**
     * Builds one indicator cell with a 1px line at the bottom and, stacked above it as child 1, a
     * 4px highlight that starts hidden until setCurrentTab shows it.
     */
    private View getTabHintView() {
        // 背景view
        FrameLayout hintView = new FrameLayout(getContext());
        View behindView = new View(getContext());
        behindView.setBackgroundResource(R.color.tab_item_divider_bg);
        FrameLayout.LayoutParams behindViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, bottomDividerHeight);
        behindViewParams.gravity = Gravity.BOTTOM;
        behindView.setId(BACKGROUND_VIEW_ID);
        hintView.addView(behindView, behindViewParams);

        // 选择后显示的hintview
        View frontView = new View(getContext());
        frontView.setBackgroundResource(R.color.tab_item_hint_bg);
        FrameLayout.LayoutParams frontViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, tabHintHeight);

        frontView.setId(FRONT_VIEW_ID);
        frontView.setVisibility(View.GONE);
        hintView.addView(frontView, frontViewParams);
        return hintView;
    }

    /**
     * The index is a position given by addItem, so 0 selects the first tab added.
     */
    public void setCurrentTab(int index) {
        for (int i = 0; i < tabItemList.size(); i++) {
            if (tabItemList.get(i).getId() == index) {

            }
        }

        // The matching indicator shows its highlight and all others hide theirs. An index matching
        // no tab hides every highlight. The highlight is taken by position, since the fifth
        // indicator's own id equals FRONT_VIEW_ID.
        for (int i = 0; i < tabHintList.size(); i++) {
            if (tabHintList.get(i).getId() == index) {
                // 设置hintview的显示
                ((FrameLayout) tabHintList.get(i)).getChildAt(1)
                        .setVisibility(View.VISIBLE);
            } else {
                ((FrameLayout) tabHintList.get(i)).getChildAt(1)
                        .setVisibility(View.INVISIBLE);
            }
        }
    }
}
