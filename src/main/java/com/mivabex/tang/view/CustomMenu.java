package com.mivabex.tang.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.mivabex.tang.R;

import common.utils.AppUtils;

import java.util.List;

/**
 * Menu that slides up from the bottom of the screen, one row per CustomMenuItem. The rows are
 * built by the MenuItemCallBack (Obtain); a tap on a row hands the row view, whose id is the
 * item's id, to the callback's onClick and then closes the menu. A tap outside closes it too.
 */
public class CustomMenu implements View.OnClickListener {

	private Context mContext;
	private MenuItemCallBack mCallBack;
	private LayoutInflater layoutInflater;
	private Dialog mDialog;
	private LinearLayout mLinearLayout;

	public CustomMenu(Context context, MenuItemCallBack callBack) {
		mContext = context;
		mCallBack = callBack;
		layoutInflater = LayoutInflater.from(context);

		mLinearLayout = new LinearLayout(context);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setBackgroundColor(Color.WHITE);

		mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(mLinearLayout);
		mDialog.setCanceledOnTouchOutside(true);
		Window window = mDialog.getWindow();
		// A transparent window background drops the dialog frame's padding, so the rows reach the
		// screen edges.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Rebuilds the rows from scratch, in list order, with a 1 px divider between rows (never
	 * before the first).
	 */
	public void setMenuList(List<CustomMenuItem> itemList) {
		mLinearLayout.removeAllViews();
		for (CustomMenuItem menuItem : itemList) {
			if (mLinearLayout.getChildCount() > 0) {
				View divider = new View(mContext);
				divider.setBackgroundResource(R.color.black_666);
				mLinearLayout.addView(divider, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 1));
			}
			View item = mCallBack.Obtain(menuItem, layoutInflater);
			item.setId(menuItem.getId());
			item.setOnClickListener(this);
			mLinearLayout.addView(item, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dip2px(50)));
		}
	}

	public void show() {
		mDialog.show();
	}

	@Override
	public void onClick(View v) {
		// The action runs before dismiss, as in CustomPopupMenu.
		mCallBack.onClick(v);
		mDialog.dismiss();
	}

}
