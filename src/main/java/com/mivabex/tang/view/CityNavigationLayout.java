/*
 * Three-label breadcrumb for picking a province, a city and an area, where each later label is
 * enabled only after the one before it is set. Tapping a label reports position 0, 1 or 2 to the
 * INavigationSelect callback. It also resets and disables every label after the tapped one.
 * onLayout bypasses LinearLayout placement and puts the labels side by side in thirds that overlap
 * by 2dp. setProvince and setCity each enable the next label.
 */
package com.mivabex.tang.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivabex.tang.R;

import common.utils.AppUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class CityNavigationLayout extends LinearLayout {

	private TextView province;
	private TextView city;
	private TextView area;

	/**
	 * Must be set before any label is tapped, because the click handlers call it without a null
	 * check.
	 */
	private INavigationSelect listener;

	public CityNavigationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CityNavigationLayout(Context context) {
		super(context);
		init();
	}

	public void setCallBack(INavigationSelect listener) {
		this.listener = listener;
	}

	private void init() {
		setGravity(Gravity.CENTER_VERTICAL);
		setOrientation(HORIZONTAL);
		province = new TextView(getContext());
		city = new TextView(getContext());
		area = new TextView(getContext());
		province.setBackgroundResource(R.drawable.city_1_bg);
		city.setBackgroundResource(R.drawable.city_2_bg);
		area.setBackgroundResource(R.drawable.city_3_bg);
		province.setClickable(true);
		area.setClickable(true);
		city.setClickable(true);
		city.setText("市");
		province.setText("省");
		area.setText("区");
		province.setTextSize(15);
		city.setTextSize(15);
		area.setTextSize(15);

		province.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Choosing a province again invalidates the city and the area, so both return to
				// their placeholder text and are disabled.
				listener.onSelect(0);
				city.setText("市");
				area.setText("区");
				city.setEnabled(false);
				area.setEnabled(false);
			}
		});

		city.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Going back to city selection invalidates only the area.
				listener.onSelect(1);
				area.setEnabled(false);
				area.setText("区");
			}
		});

		area.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				listener.onSelect(2);
			}
		});
		// One ColorStateList is shared by all three labels, so their color follows view state as
		// the resource defines. On a parse error the labels keep their default color, and the
		// parser is closed in finally in either case.
		XmlResourceParser colorParser = getContext().getResources().getXml(
				R.color.city_text_color);
		try {
			ColorStateList colorStates = ColorStateList.createFromXml(
					getResources(), colorParser);
			province.setTextColor(colorStates);
			city.setTextColor(colorStates);
			area.setTextColor(colorStates);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			colorParser.close();
		}
		province.setEnabled(true);
		city.setEnabled(false);
		area.setEnabled(false);
		// The labels are added in reverse order. Later children draw on top, so province is drawn
		// over city and city over area where they overlap.
		addView(area);
		addView(city);
		addView(province);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	int w;
	int h;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are positioned here, without calling super.onLayout, and only when the bounds
		// change. Example with 2dp as 4px, 15dp as 30px, w 300 and h 60: area spans 196 to 300,
		// city 96 to 204 and province 0 to 104, all from y 0 to 60.
		if (changed) {
			w = getMeasuredWidth();
			h = getMeasuredHeight();
			area.layout(w * 2 / 3 - AppUtils.dip2px(2), h / 2
					- AppUtils.dip2px(15), w, h / 2 + AppUtils.dip2px(15));
			city.layout(w * 1 / 3 - AppUtils.dip2px(2), h / 2
					- AppUtils.dip2px(15), w * 2 / 3 + AppUtils.dip2px(2), h
					/ 2 + AppUtils.dip2px(15));
			province.layout(0, h / 2 - AppUtils.dip2px(15), w * 1 / 3
					+ AppUtils.dip2px(2), h / 2 + AppUtils.dip2px(15));
			reset();
		}
	}

	private void reset() {
		// Pins each label's params to the size just assigned in onLayout and centres its text
		// within it.
		LayoutParams provinceLp = new LayoutParams(province.getWidth(), province.getHeight());
		provinceLp.gravity = Gravity.CENTER;
		province.setLayoutParams(provinceLp);
		
		LayoutParams areaLp = new LayoutParams(area.getWidth(), area.getHeight());
		areaLp.gravity = Gravity.CENTER;
		area.setLayoutParams(areaLp);
		
		LayoutParams cityLp = new LayoutParams(city.getWidth(), city.getHeight());
		cityLp.gravity = Gravity.CENTER;
		city.setLayoutParams(cityLp);
		
		province.setGravity(Gravity.CENTER);
		city.setGravity(Gravity.CENTER);
		area.setGravity(Gravity.CENTER);
	}

	/**
	 * Enables the city label; refreshDrawableState reapplies the state-based background and
	 * colors.
	 */
	public void setProvince(String province) {
		this.province.setText(province);
		city.setEnabled(true);
		city.refreshDrawableState();
	}

	public void setCity(String city) {
		this.city.setText(city);
		area.setEnabled(true);
		area.refreshDrawableState();
	}

	public void setArea(String area) {
		this.area.setText(area);
	}

	/**
	 * Sets both names in one call and enables the city label, but leaves the area label disabled.
	 */
	public void setHotCity(String province, String city) {
		this.province.setText(province);
		this.city.setText(city);
		this.city.setEnabled(true);
	}

	public interface INavigationSelect {
		/**
		 * Position 0 is province, 1 is city and 2 is area.
		 */
		void onSelect(int position);
	}
}
