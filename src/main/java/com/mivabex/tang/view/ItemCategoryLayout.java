/*
 * Rebuilds a titled list section from ItemModel objects. setItems stores the models and title,
 * then warp clears the children and re-adds an optional title, a 2px rule, each model's view
 * separated by 1px rules, and a closing 1px rule.
 */
package com.mivabex.tang.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivabex.tang.R;

import common.utils.AppUtils;

import java.util.List;

public class ItemCategoryLayout extends LinearLayout {

	private List<ItemModel> items;
	private String title;

	public ItemCategoryLayout(Context context) {
		super(context);
	}

	public ItemCategoryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItems(List<ItemModel> items, String title) {
		this.items = items;
		this.title = title;
		warp();
	}

	/**
	 * With a title and three items, the children are: title, 2px rule, item, rule, item, rule,
	 * item, 1px bottom rule. A null item list yields only the two rules.
	 */
	private void warp() {
		removeAllViews();
		if (!TextUtils.isEmpty(title)) {
			TextView tv = new TextView(getContext());
			tv.setText(title);
			tv.setTextSize(14);
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			ll.topMargin = AppUtils.dip2px(25);
			ll.bottomMargin = AppUtils.dip2px(9);
			addView(tv, ll);
		}
		View v = new View(getContext());
		v.setBackgroundResource(R.color.black_666);
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 2);
		addView(v, ll);
		if (items != null) {
			int count = items.size();
			for (int i = 0; i < count; i++) {
				ItemModel model = items.get(i);
				// The view goes straight to addView, so obtainView must return a non-null view
				// with no parent; the view's own layout params are kept when set.
				View view = model.obtainView();
				addView(view, (view.getLayoutParams() != null ? view
						.getLayoutParams() : new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)));
				if (i != count - 1) {
					View v2 = new View(getContext());
					v2.setBackgroundResource(R.color.black_666);
					ll = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, 1);
					addView(v2, ll);
				}
			}
		}
		View v3 = new View(getContext());
		v3.setBackgroundResource(R.color.black_666);
		LinearLayout.LayoutParams ll3 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		addView(v3,ll3);
	}
}
