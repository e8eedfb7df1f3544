/*
 * A dropdown PopupWindow listing two fixed actions, one opening the query screen and one opening
 * the scanner. Each row is inflated through the MenuItemCallBack held in mOnClickListener and gets
 * its CustomMenuItem id as its view id. Clicks on a row go through onClick here, which hands the
 * view to the callback to dispatch by id and then dismisses the window.
 */
package com.mivabex.tang.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivabex.tang.R;
import com.mivabex.tang.ui.query.QueryActivity;
import com.zxing.activity.CaptureActivity;

import common.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomPopupMenu extends PopupWindow implements View.OnClickListener {

	private LayoutInflater layoutInflater;
	private RelativeLayout mRootView;
	private LinearLayout mLinearLayout;
	private static final String TAG = "CustomPopupMenu";
	private Activity mContext;

	public static final int MENU_QUERY = 1;
	public static final int MENU_SCAN = 2;

	public CustomPopupMenu(final Activity context) {
		super(context);
		mContext = context;
		// Must run before setContentView, which needs mRootView.
		initViewInWin();
		setFocusable(true);
		setOutsideTouchable(true);
		setContentView(mRootView);
		setWidth(AppUtils.dip2px(mContext, 114));
		setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		// A background drawable, here fully transparent, is what lets taps outside the window and
		// the back key dismiss a PopupWindow on older Android versions.
		ColorDrawable dw = new ColorDrawable(0);
		setBackgroundDrawable(dw);

		// Assigned before setMenuList below, which calls Obtain on it to inflate each row.
		mOnClickListener = new MenuItemCallBack() {

			@Override
			public void onClick(View v) {
				int type = v.getId();
				switch (type) {
				case MENU_QUERY:
					QueryActivity.show(mContext, "");
					break;
				case MENU_SCAN:
					CaptureActivity.show(context, 4, 1);
					break;

				default:
					break;
				}
			}

			@Override
			public View Obtain(CustomMenuItem customMenuItem,
					LayoutInflater layoutInflater) {
				return layoutInflater.inflate(
						R.layout.main_menu_item, null);
			}
		};

		List<CustomMenuItem> itemList = new ArrayList<CustomMenuItem>();
		CustomMenuItem menu1 = new CustomMenuItem("查询运单", MENU_QUERY,
				R.drawable.tittle_menu_item_search,
				R.drawable.tittle_menu_item_search);
		CustomMenuItem menu2 = new CustomMenuItem("扫一扫", MENU_SCAN,
				R.drawable.tittle_menu_item_scan,
				R.drawable.tittle_menu_item_scan);
		itemList.add(menu1);
		itemList.add(menu2);
		setMenuList(itemList);
	}


	/**
	 * Closes the menu on a menu-key press and returns false so the event still reaches other
	 * handlers.
	 */
	class LayouOnKeyEvent implements View.OnKeyListener {

		@Override
		public boolean onKey(View keyView, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_MENU:
					if (isShowing()) {
						dismiss();
					}
					break;
				}
			}
			return false;
		}

	}

	public void initViewInWin() {
		layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootView = (RelativeLayout) layoutInflater.inflate(
				R.layout.custom_popup_menu_layout, null);

		mLinearLayout = (LinearLayout) mRootView
				.findViewById(R.id.content_layout);

	}

	/**
	 * Rebuilds the list from scratch. With two items the order is a top-styled row, a 1px divider,
	 * then a bottom-styled row; a single item gets the top style only.
	 */
	public void setMenuList(List<CustomMenuItem> itemList) {
		mLinearLayout.removeAllViews();
		View item;
		int count = itemList.size();
		for (int i = 0; i < count; i++) {
			// A divider goes before every row except the first, since only then does the layout
			// already have children.
			if (mLinearLayout.getChildCount() > 0) {
				View divider = new View(mContext);
				divider.setBackgroundResource(R.color.black_666);
				mLinearLayout.addView(divider, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 1));
			}
			item = mOnClickListener.Obtain(itemList.get(i), layoutInflater);
			if (i == 0) {
				item.setBackgroundResource(R.drawable.title_menu_top_item_bg);
			} else if (i == count - 1) {
				item.setBackgroundResource(R.drawable.title_menu_bottom_item_bg);
			} else {
				item.setBackgroundResource(R.drawable.title_menu_mid_item_bg);
			}
			TextView title = (TextView) item
					.findViewById(R.id.item_title);
			ImageView icon = (ImageView) item
					.findViewById(R.id.item_icon);

			// An empty title leaves the layout's own text in place; the icon is set as a
			// background.
			if (!TextUtils.isEmpty(itemList.get(i).getTitle())) {
				title.setText(itemList.get(i).getTitle());
			}

			icon.setBackgroundResource(itemList.get(i).getIconId());

			item.setId(itemList.get(i).getId());
			item.setOnClickListener(this);

			// Rows inflated with a null parent carry no layout params, so they take the
			// full-width, 37dp-high params.
			if (item.getLayoutParams() != null) {
				mLinearLayout.addView(item, item.getLayoutParams());
			} else {
				mLinearLayout.addView(item, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dip2px(37)));
			}
		}

	}

	@Override
	public void onClick(View v) {
		mOnClickListener.onClick(v);
		dismiss();
	}

	MenuItemCallBack mOnClickListener;

}
