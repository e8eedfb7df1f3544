/*
 * Presents a full-screen popup that slides up from the bottom, with six two-hour time slots from 8
 * to 20 and a cancel control. The constructor builds the layout with every slot disabled. show()
 * then enables only the slots still open at the current time. A click dismisses the popup and
 * reports the slot's start and end as seconds of the day through SelectTimeCallback.
 */
package com.mivabex.tang.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.R;

import java.util.Calendar;

public class SelectTimeMenu extends PopupWindow implements View.OnClickListener {

	private RelativeLayout mRootView;
	private Context mContext;
	private SelectTimeCallback callback;

	private LinearLayout mItemLayout;
	private LayoutInflater layoutInflater;

	private Button selectItem1;
	private Button selectItem2;
	private Button selectItem3;
	private Button selectItem4;
	private Button selectItem5;
	private Button selectItem6;
	private TextView cancel;

	public SelectTimeMenu(Activity context, SelectTimeCallback callback) {
		super(context);

		mContext = context;
		// The root fills the screen and pins the slot panel to its bottom; the empty area above
		// the panel is what the touch listener treats as outside.
		mRootView = new RelativeLayout(context);
		mRootView.setGravity(Gravity.BOTTOM);

		mItemLayout = new LinearLayout(context);
		mItemLayout.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mRootView.addView(mItemLayout, ll);
		mItemLayout.setBackgroundResource(R.color.menu_bg);

		setContentView(mRootView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Focusable, so the popup takes key and touch input while it is shown.
		setFocusable(true);
		setAnimationStyle(R.style.AnimBottom);
		this.callback = callback;

		ColorDrawable dw = new ColorDrawable(0x7f000000);
		setBackgroundDrawable(dw);

		// A finger lifted above the top of the slot panel dismisses the popup. Returning true
		// consumes every touch that reaches the root.
		mRootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {

				int top = mItemLayout.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < top) {
						dismiss();
					}
				}
				return true;
			}
		});

		// 获取自定义布局文件select_time_menu_layout的视图
		layoutInflater = LayoutInflater.from(context);
		View layout = layoutInflater.inflate(R.layout.select_time_menu_layout,
				null);
		selectItem1 = (Button) layout.findViewById(R.id.s_8_10);
		selectItem2 = (Button) layout.findViewById(R.id.s_10_12);
		selectItem3 = (Button) layout.findViewById(R.id.s_12_14);
		selectItem4 = (Button) layout.findViewById(R.id.s_14_16);
		selectItem5 = (Button) layout.findViewById(R.id.s_16_18);
		selectItem6 = (Button) layout.findViewById(R.id.s_18_20);
		cancel = (TextView) layout.findViewById(R.id.cancel);
		selectItem1.setOnClickListener(this);
		selectItem2.setOnClickListener(this);
		selectItem3.setOnClickListener(this);
		selectItem4.setOnClickListener(this);
		selectItem5.setOnClickListener(this);
		selectItem6.setOnClickListener(this);
		// On screens narrower than 600 pixels, as given by AppEnv.SCREEN_W, the slot captions
		// shrink to 11sp.
		if (AppEnv.SCREEN_W < 600) {
			selectItem1.setTextSize(11);
			selectItem2.setTextSize(11);
			selectItem3.setTextSize(11);
			selectItem4.setTextSize(11);
			selectItem5.setTextSize(11);
			selectItem6.setTextSize(11);
		}
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Slots start disabled and stay so until show() checks them against the clock.
		selectItem1.setEnabled(false);
		selectItem2.setEnabled(false);
		selectItem3.setEnabled(false);
		selectItem4.setEnabled(false);
		selectItem5.setEnabled(false);
		selectItem6.setEnabled(false);
		// Tags hold each slot's start hour, which setItemStatus reads; onClick maps ids to hours
		// separately, so the two must agree.
		selectItem1.setTag(8);
		selectItem2.setTag(10);
		selectItem3.setTag(12);
		selectItem4.setTag(14);
		selectItem5.setTag(16);
		selectItem6.setTag(18);
		mItemLayout.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void show() {
		// 设置菜单显示的位置
		showAtLocation(mRootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		Animation alphaAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.push_bottom_in);
		mRootView.startAnimation(alphaAnimation);
		// The clock is read on every show(), so reopening the same popup later refreshes which
		// slots are open.
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		setItemStatus(selectItem1, hour, minute);
		setItemStatus(selectItem2, hour, minute);
		setItemStatus(selectItem3, hour, minute);
		setItemStatus(selectItem4, hour, minute);
		setItemStatus(selectItem5, hour, minute);
		setItemStatus(selectItem6, hour, minute);
	}

	/**
	 * A slot starting at hour t closes once the time passes t+1:00, and the 18 slot stays open
	 * until 19:30. At 11:15, for example, the 10 slot is disabled (hour 11 equals 11 and minute 15
	 * > 0), while the 12 slot stays enabled (11 < 13).
	 */
	private void setItemStatus(Button item, int hour, int minute) {
		int tag = (Integer) item.getTag();
		if (tag == 18) {
			if ((hour > tag + 1) || (hour == tag + 1 && minute > 30)) {
				item.setEnabled(false);
			} else {
				item.setEnabled(true);
			}
		} else {
			if ((hour > tag + 1) || (hour == tag + 1 && minute > 0)) {
				item.setEnabled(false);
			} else {
				item.setEnabled(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The popup is dismissed before the callback runs, for every button click.
		dismiss();
		if (v instanceof Button) {
			Button bt = (Button) v;
			switch (v.getId()) {
			case R.id.s_8_10:
				callBack(8, 10, bt.getText().toString());
				break;
			case R.id.s_10_12:
				callBack(10, 12, bt.getText().toString());
				break;
			case R.id.s_12_14:
				callBack(12, 14, bt.getText().toString());
				break;
			case R.id.s_14_16:
				callBack(14, 16, bt.getText().toString());
				break;
			case R.id.s_16_18:
				callBack(16, 18, bt.getText().toString());
				break;
			case R.id.s_18_20:
				callBack(18, 20, bt.getText().toString());
				break;
			default:
				dismiss();
				break;
			}
		}
	}

	private void callBack(int startHour, int endHour, String msg) {
		// Hours become seconds since midnight: the 8 to 10 slot reports 28800 and 36000.
		callback.onSelect(startHour * 60 * 60, endHour * 60 * 60, msg);
	}

	public interface SelectTimeCallback {

		public void onSelect(int starTime, int endTime, String msg);
	}

}
