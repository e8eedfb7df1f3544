/*
 * Row of page indicator dots. setCount creates one off-state dot per page, and setIndex turns on
 * the dot at one position and turns the rest off.
 */
package com.mivabex.tang.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivabex.tang.R;

public class PagePointView extends LinearLayout {
	private Context context;
	private int count;
	private int index;

	public PagePointView(Context context) {
		super(context);
		this.context = context;
	}

	public PagePointView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setCount(int count) {
		this.count = count;
		this.removeAllViews();
		for (int i = 0; i < this.count; i++) {
			final ImageView imageView = new ImageView(context);
			imageView.setImageResource(R.drawable.point_off);
			// Ids 0 to count-1 let setIndex find each dot with findViewById.
			imageView.setId(i);
			addView(imageView);
		}
	}

	/**
	 * Call after setCount. With count 3, setIndex(1) lights dot 1; an index outside 0..count-1
	 * leaves all dots off.
	 */
	public void setIndex(final int index) {
		this.index = index;
		for (int i = 0; i < this.count; i++) {
			ImageView img = (ImageView) this.findViewById(i);
			if (i == index) {
				img.setImageResource(R.drawable.point_on);
			} else {
				img.setImageResource(R.drawable.point_off);
			}
		}
	}
}
