/*
 * Horizontal bar that lays out BottomTabItems with equal weight. On a click it keeps exactly the
 * tapped tab checked and reports that tab's index to the OnBottomTabClickListener.
 */
package com.mivabex.tang.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public class BottomTabWidget extends LinearLayout implements View.OnClickListener {

	List<BottomTabItem> items;
	OnBottomTabClickListener itemClickListener;

	public BottomTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	public BottomTabWidget(Context context) {
		super(context);
		init();
	}

	private void init() {

	}

	public void setTabItemClickListener(OnBottomTabClickListener listener) {
		itemClickListener = listener;
	}

	public void setTabs(List<BottomTabItem> items) {
		// A null or empty list leaves the current tabs and item list unchanged.
		if (items == null || items.size() == 0) {
			return;
		}

		this.items = items;
		removeAllViews();
		LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		// Weight 1 on every child splits the width evenly, and one params object is shared by all
		// the children.
		param.weight = 1;
		for (int i = 0; i < items.size(); i++) {
			addView(items.get(i).getView(getContext()), param);
			// getView returns the cached view, so the click listener is set on the view that was
			// just added.
			items.get(i).getView(getContext()).setOnClickListener(this);
			// The index equals the list position, and it is the value onTabItemClick reports.
			items.get(i).setIndex(i);
		}
		requestLayout();
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// Any exception, such as a tag that is not a BottomTabItem, is caught and the click is
		// ignored.
		try {
			if (tag != null) {
				BottomTabItem item = (BottomTabItem) v.getTag();
				// Tapping the tab that is already checked does nothing. Example: with tab 0
				// checked, tapping tab 2 unchecks all tabs, checks tab 2 and reports 2.
				if (!item.isChecked()) {
					for (int i = 0; i < items.size(); i++) {
						items.get(i).setChecked(false);
					}
					item.setChecked(true);
					if (itemClickListener != null) {
						itemClickListener.onTabItemClick(item.getIndex());
					}
				}
			}
		} catch (Exception e) {
		}
	}

}
