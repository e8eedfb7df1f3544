/*
 * Builds a grid of city names, three per row, inside a vertical LinearLayout returned by
 * getRootView. reset stores the list and rebuilds the whole grid. Tapping a name hands its City to
 * the listener's onPick.
 */
package com.mivabex.tang.ui.address;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivabex.tang.R;
import com.mivabex.tang.data.City;

import common.utils.AppUtils;

import java.util.List;

public class CityListView implements View.OnClickListener {
	int column;
	int row;
	LinearLayout mRootView;
	List<City> citys;
	Context context;
	IpickCityListener listener;

	public CityListView(Context context,IpickCityListener listener) {
		mRootView = new LinearLayout(context);
		mRootView.setOrientation(LinearLayout.VERTICAL);
		this.context = context;
		this.listener=listener;
	}

	public void reset(List<City> citys) {
		this.citys = citys;
		init();
	}

	/**
	 * Example with 7 cities: a top divider three cells wide, then rows of 3, 3 and 1 cells. Each
	 * row begins with a vertical divider and adds another after every cell, so a full row holds 3
	 * names and 4 dividers. A horizontal divider as wide as the row follows it. A null list leaves
	 * the view empty.
	 */
	private void init() {
			mRootView.removeAllViews();
			if(citys!=null)
			{
				if (citys.size() < 3)
					AddHorizontalDivider(mRootView, citys.size());
				else
					AddHorizontalDivider(mRootView, 3);
				LinearLayout row;
				LinearLayout.LayoutParams ll;
				// lay the cities out three per row, separated by dividers
				for(int i=0,size=citys.size();i<size;i+=3)
				{
					if(size-i>=3)
					row=createRowLayout(mRootView, 3);
					else
						row=createRowLayout(mRootView, size-i);
					row.setGravity(Gravity.CENTER_VERTICAL);
					AddVeritcalDivider(row);
					// One shared params object with weight 1 gives the cells of a row equal
					// widths.
					ll = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					ll.weight = 1;
					for (int j = 0; j < 3 && (i + j) < size; j++) {
						TextView tv=new TextView(context);
						tv.setGravity(Gravity.CENTER);
						tv.setTextColor(Color.parseColor("#a09797"));
						tv.setTag(citys.get(i + j));
						tv.setText(citys.get(i + j).getName());
						tv.setTextSize(15);
						tv.setOnClickListener(this);
						row.addView(tv,ll);
						AddVeritcalDivider(row);
					}
					if(size-i>=3)
					AddHorizontalDivider(mRootView, 3);
					else
						AddHorizontalDivider(mRootView, size-i);
				}
				
			}
		
	}

	private void AddHorizontalDivider(ViewGroup rootView, int cellCount) {
		View view = new View(context);
		view.setBackgroundResource(R.color.city_divider);
		// The width is a share of the screen width in thirds. It is multiplied before dividing so
		// that integer division loses less; with 1080 pixels, 2 cells give 720.
		rootView.addView(view, new ViewGroup.LayoutParams(AppUtils.SCREEN_WIDTH
				* cellCount / 3, 1));
	}

	private LinearLayout createRowLayout(ViewGroup rootView, int cellCount) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		// Each row is 40dp high and as wide as its cells' share of the screen.
		rootView.addView(row, new ViewGroup.LayoutParams(AppUtils.SCREEN_WIDTH
				* cellCount / 3, AppUtils.dip2px(40.0f)));
		return row;
	}

	private View AddVeritcalDivider(ViewGroup rootView) {
		View view = new View(context);
		view.setBackgroundResource(R.color.city_divider);
		rootView.addView(view, new ViewGroup.LayoutParams(1,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	public View getRootView() {
		return mRootView;
	}

	@Override
	public void onClick(View v) {
		// The tag set in init carries the City.
		City city=(City)v.getTag();
		listener.onPick(city);
	}
}
