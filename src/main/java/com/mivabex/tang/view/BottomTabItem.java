/*
 * Represents one bottom tab: a title plus selected and normal icon resources. Its view is inflated
 * on the first getView call and cached after that. The view's tag points back to the item, so a
 * click handler can recover it from the view. setChecked swaps the icon and the title color
 * between the selected and normal looks.
 */
package com.mivabex.tang.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivabex.tang.R;

public class BottomTabItem {
	private String title;
	private int index;
	private ImageView iconView;
	private TextView titleView;
	private View rootView;
	private int iconSelected;
	private int iconNormal;
	private boolean isChecked = false;

	public BottomTabItem(String title, int selected, int normal) {
		this.title = title;
		this.iconSelected = selected;
		this.iconNormal = normal;
	}

	/**
	 * Only stores the flag. It reaches the view when getView first inflates it, and it does not
	 * repaint a view that already exists.
	 */
	public BottomTabItem setEnable(boolean isEnable) {
		this.isChecked = isEnable;
		return this;
	}

	public View getView(Context context) {
		if (rootView == null) {
			// Inflated with a null parent, so the root's XML layout params are dropped and the
			// container supplies its own.
			rootView = LayoutInflater.from(context).inflate(
					R.layout.tab_item_layout, null);
			titleView = (TextView) rootView.findViewById(R.id.tab_title);
			titleView.setText(title);
			iconView = (ImageView) rootView.findViewById(R.id.tab_icon);
			setChecked(isChecked);
			rootView.setTag(this);
		}
		return rootView;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * getView must have run first, because iconView and titleView are assigned only there.
	 */
	public void setChecked(boolean isChecked) {
		if (isChecked) {
			iconView.setBackgroundResource(iconSelected);
			titleView.setTextColor(Color.parseColor("#fe4d7d"));
		} else {
			iconView.setBackgroundResource(iconNormal);
			titleView.setTextColor(Color.parseColor("#a09797"));
		}
		this.isChecked = isChecked;
	}
}
