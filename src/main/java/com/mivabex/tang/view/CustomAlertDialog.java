/*
 * A two-button message dialog built on a custom layout. DialogView draws the message and buttons,
 * and the setters here feed it text and click handlers, each returning the dialog for chaining. A
 * button set through these setters calls the caller's listener, if one was given, and then
 * dismisses.
 */
package com.mivabex.tang.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.R;

import common.utils.AppUtils;

public class CustomAlertDialog extends Dialog {

	private Context mContext = null;
	LayoutInflater layoutInflater;
	private View view;
	DialogView dialogView;

	/**
	 * Until setNegativeButton replaces it, the cancel button only dismisses. Touches outside the
	 * dialog do not close it.
	 */
	public CustomAlertDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
		layoutInflater = LayoutInflater.from(context);
		mContext = context;
		this.getWindow().setBackgroundDrawableResource(R.color.transparent);
		view = layoutInflater.inflate(R.layout.dialog_activity, null);
		dialogView = new DialogView(view, DialogView.TYPE.TYPE_TWO_BUTTON);
		dialogView.setCancleListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		this.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Width is the screen width less 40dp; for example, a 1080px screen where 40dp is 120px
		// gives 960px.
		this.setContentView(view, new ViewGroup.LayoutParams(AppEnv.SCREEN_W
				- AppUtils.dip2px(40), ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public CustomAlertDialog setMessage(String content) {
		dialogView.setContent(content);
		return this;
	}

	/**
	 * Both buttons report which as 1 to the listener, so callers cannot tell them apart by that
	 * argument.
	 */
	public CustomAlertDialog setPositiveButton(String title,
			final DialogInterface.OnClickListener listener) {
		setButtonText(title, null);
		dialogView.setOkListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(CustomAlertDialog.this, 1);
				}
				dismiss();
			}
		});
		return this;
	}

	public CustomAlertDialog setTitle(String title) {
		return this;
	}

	public CustomAlertDialog setNegativeButton(String title,
			final DialogInterface.OnClickListener listener) {
		setButtonText(null, title);
		dialogView.setCancleListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(CustomAlertDialog.this, 1);
				}
				dismiss();
			}
		});
		return this;
	}

	public CustomAlertDialog setButtonText(String ok, String cancel) {
		dialogView.setTwoButtonText(ok, cancel);
		return this;
	}
}
