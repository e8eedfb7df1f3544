/*
 * Shows a full-screen popup while a voice message is recorded, with one of four status panels
 * (loading, recording level, remaining-time hint, too-short warning) and a separate delete panel.
 * The host passes touch events to processOnTouchEvent. While the finger is above a bottom strip of
 * the screen, the record frame is replaced by the delete panel, and isDelete reports that state.
 * updateMicAmplitude and updateTimeHint drive the panels during recording. Once the time hint
 * shows, amplitude updates are ignored. show resets the delete flag and status, and dismiss
 * restores the record frame and loading panel.
 */
package com.mivabex.tang.ui.chat;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;

import common.utils.AppUtils;
import common.utils.DebugLog;

public class RecordPopupWindow extends PopupWindow
{
	/**
	 * Values for setStatus. Each one selects the single status panel left visible.
	 */
	public interface STATUS
	{
		int STATUS_LOADING = 1;
		int STATUS_RECORDING = 2;
		int STATUS_TIME_HINT = 3;
		int STATUS_TIME_SHORT = 4;
	};

	private static final int GRAVITY = Gravity.CENTER;
	private static final int WINDOW_WIDTH = ViewGroup.LayoutParams.FILL_PARENT;
	private static final int WINDOW_HEIGHT = ViewGroup.LayoutParams.FILL_PARENT;

	private int status;
	private FrameLayout recordLayout, popupRoot;
	private LinearLayout recordDeleteLayout, loadingLayout, recordingLayout, recordingHintLayout, recordTimeShortLayout;
	private ImageView recordFore;
	private View rootView;
	private TextView remainTime;
	private Display mDisplay = null;
	private Rect mFill_Window_Rect = new Rect();
	private Rect mWindow_Rect = new Rect();
	private int mWidth = WINDOW_WIDTH;
	private int mHeight = WINDOW_HEIGHT;
	private View mParent = null;
	/**
	 * Last result of processOnTouchEvent. Only show clears it.
	 */
	private boolean isDelete = false;

	public RecordPopupWindow(Context context, View contentView, View parent)
	{
		super(contentView);
		rootView = contentView.findViewById(R.id.popup_root);

		setWidth(mWidth);
		setHeight(mHeight);
		setOutsideTouchable(true);
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mDisplay = manager.getDefaultDisplay();
		mParent = parent;
		findViews();
		// Starts with the record frame and loading panel visible, matching the STATUS_LOADING
		// value that show sets.
		recordLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);

	}

	private void findViews()
	{
		recordLayout = ((FrameLayout) rootView.findViewById(R.id.record_layou));
		popupRoot = ((FrameLayout) rootView.findViewById(R.id.popup_root));
		// 正在加载
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.londing_layout);
		// 录音中
		recordingLayout = (LinearLayout) rootView.findViewById(R.id.recording_layout);
		recordFore = ((ImageView) rootView.findViewById(R.id.record_fore));

		// 录音时间剩余
		recordingHintLayout = (LinearLayout) rootView.findViewById(R.id.recording_hint_layout);
		remainTime = (TextView) rootView.findViewById(R.id.remain_time);

		// 录音时间过短
		recordTimeShortLayout = (LinearLayout) rootView.findViewById(R.id.record_time_short_layout);
		recordDeleteLayout = ((LinearLayout) rootView.findViewById(R.id.record_delete_layout));
	}

	/**
	 * The delete area is the whole display minus a 100 dp strip at the bottom, in raw screen
	 * coordinates to match getRawX and getRawY. For example, on a 1080x1920 display where
	 * dip2px(100) gives 300, points with y from 0 to 1619 count as delete.
	 */
	private void calViewRectInWindow()
	{
		mFill_Window_Rect.right = mDisplay.getWidth();
		mFill_Window_Rect.bottom = mDisplay.getHeight();
		// calculate the location
		int w = rootView.getWidth();
		int h = rootView.getHeight();
		int deltaX = (mFill_Window_Rect.width() - w) / 2;
		int deltaY = (mFill_Window_Rect.height() - h) / 2;

		mWindow_Rect.left = 0;
		mWindow_Rect.top = 0;
		mWindow_Rect.right = mWindow_Rect.left + mDisplay.getWidth();
		mWindow_Rect.bottom = mWindow_Rect.top + mDisplay.getHeight() - AppUtils.dip2px(100);
	}

	public void processOnTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		// Only moves are handled, so after the finger lifts isDelete still holds the position of
		// the last move.
		case MotionEvent.ACTION_MOVE:
			calViewRectInWindow();
			if (mWindow_Rect.contains((int) event.getRawX(), (int) event.getRawY()))
			{
				recordLayout.setVisibility(View.GONE);
				recordDeleteLayout.setVisibility(View.VISIBLE);
				isDelete = true;
			}
			else
			{
				recordLayout.setVisibility(View.VISIBLE);
				recordDeleteLayout.setVisibility(View.GONE);
				isDelete = false;
			}
			break;
		}
	}

	public void show()
	{
		isDelete = false;
		this.status = STATUS.STATUS_LOADING;
		this.showAtLocation(this.mParent, GRAVITY, 0, 0);
	}

	public void dismiss()
	{
		super.dismiss();
		recordLayout.setVisibility(View.VISIBLE);
		recordDeleteLayout.setVisibility(View.GONE);
		setStatus(STATUS.STATUS_LOADING);

	}

	/**
	 * All four status panels are hidden first so that at most one shows. An unknown value leaves
	 * all four hidden but is still stored.
	 */
	public void setStatus(int status)
	{
		loadingLayout.setVisibility(View.GONE);
		recordingLayout.setVisibility(View.GONE);
		recordingHintLayout.setVisibility(View.GONE);
		recordTimeShortLayout.setVisibility(View.GONE);
		switch (status)
		{
		case STATUS.STATUS_LOADING:
			loadingLayout.setVisibility(View.VISIBLE);
			break;
		case STATUS.STATUS_RECORDING:
			recordingLayout.setVisibility(View.VISIBLE);
			break;
		case STATUS.STATUS_TIME_HINT:
			recordingHintLayout.setVisibility(View.VISIBLE);
			break;
		case STATUS.STATUS_TIME_SHORT:
			recordTimeShortLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		this.status = status;
	}

	public void updateMicAmplitude(float amplitude)
	{
		// While the time hint is showing, amplitude updates change nothing, so the countdown stays
		// visible.
		if (status != STATUS.STATUS_TIME_HINT)
		{
			if (status != STATUS.STATUS_RECORDING)
			{
				setStatus(STATUS.STATUS_RECORDING);
			}
			ClipDrawable recordFore_img = (ClipDrawable) recordFore.getBackground();
			if (amplitude >= 0.8)
			{
				amplitude = 1f;
			}
			// Maps amplitude to a ClipDrawable level (0 to 10000) that has a floor. An amplitude
			// of 0 gives 105/240*10000 = 4375 and 0.5 gives 7187. Anything at 0.8 or above is
			// forced to 1, which gives the full 10000.
			float level = ((135 * amplitude + 105) / 240) * 10000;
			DebugLog.v("kk", "========:" + level + " amplitude:" + amplitude);
			recordFore_img.setLevel((int) level);
		}
	}

	public void updateTimeHint(final int hint)
	{
		// The views change inside a Runnable posted to MainApplication.mHandler, not on the
		// caller's thread, so the status check runs when the Runnable does.
		MainApplication.mHandler.post(new Runnable()
		{
			public void run()
			{
				if (status != STATUS.STATUS_TIME_HINT)
				{
					setStatus(STATUS.STATUS_TIME_HINT);
				}

				remainTime.setText("" + hint);
			};
		});
	}

	public boolean isDelete()
	{
		return isDelete;
	}
}
