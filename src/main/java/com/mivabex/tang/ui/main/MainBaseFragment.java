/*
 * Base map fragment for the main screens. While its view exists it listens for broadcasts, runs a
 * head "breathe" animation hook until the menu counts as clicked, and loads the unread
 * notification count. The receiver is registered in onViewCreated and unregistered in
 * onDestroyView, so those two calls must stay paired. Subclasses do the visual work by overriding
 * the empty hooks; this class only decides when they run.
 */
package com.mivabex.tang.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.amap.api.maps2d.SupportMapFragment;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.R;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;

import common.utils.SharedPreferencesUtil;

public class MainBaseFragment extends SupportMapFragment {
	protected Animation animation;
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction(MainActivity.ACTION_UPDATE_NOTIFICATION);
		filter.addAction(MainActivity.ACTION_STOP_HEAD_ANIMATION);
		filter.addAction("account_update");
		// Registered on the host activity, so it must be unregistered from that same activity
		// before the view goes.
		getActivity().registerReceiver(baseReceiver, filter);
		animation = AnimationUtils.loadAnimation(getActivity(), R.anim.breathe);
		// startHeadBreathe calls the hook only while AppEnv.isMenuClicked() is false.
		startHeadBreathe();
		// 3300: 查询未读消息数
		DbOpHandlerThread.getInstance().sendMessage(
				DbOpHandlerThread.getInstance().ObtainMessage(
						DbOpType.QUERY_UNREAD_NOTIFICATION_COUNT,
						new DbOpParam(baseHander, null)));
	}

	private BroadcastReceiver baseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A stop broadcast saves menu_clicked = 1, runs the stop hook and cancels the
			// animation in each fragment still listening.
			if (intent.getAction().equals(MainActivity.ACTION_STOP_HEAD_ANIMATION)) {
				SharedPreferencesUtil.getInstance().putInt("menu_clicked", 1);
				onStopHeadBreathe();
				animation.cancel();
			}else if(intent.getAction().equals(MainActivity.ACTION_UPDATE_NOTIFICATION)){
				// A missing extra counts as 0, which hides the hint.
				long count = intent.getLongExtra("count", 0);
				onShowNotifyHint(count != 0);
			}else if(intent.getAction() != null && intent.getAction().equals("account_update")){
				initHead();
			}
		}
	};
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		stopHeadBreathe();
		getActivity().unregisterReceiver(baseReceiver);
	}

	/**
	 * Created without a Looper, so it handles messages on the thread that built the fragment. The
	 * database thread replies here with a Long unread count.
	 */
	private Handler baseHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DbOpType.QUERY_UNREAD_NOTIFICATION_COUNT:{
				// A null result leaves the hint as it is; any non-zero count shows it.
				if (msg.obj != null) {
					Long result = (Long) msg.obj;
					onShowNotifyHint(result != 0);
				}
				break;
			}
			}
		}

	};

	protected void onStartHeadBreathe() {
	}

	protected void onStopHeadBreathe() {
	}

	protected void onShowNotifyHint(boolean isShow) {
	}
	
	protected void startHeadBreathe(){
		if(!AppEnv.isMenuClicked()){
			onStartHeadBreathe();
		}
	}
	
	/**
	 * Besides stopping locally, it broadcasts the stop action so other listening fragments end
	 * their animation too. It does nothing once the menu counts as clicked.
	 */
	protected void stopHeadBreathe(){
		if(!AppEnv.isMenuClicked()){
			SharedPreferencesUtil.getInstance().putInt("menu_clicked", 1);
			onStopHeadBreathe();
			animation.cancel();
			getActivity().sendBroadcast(new Intent(MainActivity.ACTION_STOP_HEAD_ANIMATION));
		}
	}

	/**
	 * Empty hook run when an account_update broadcast arrives; subclasses override it to react.
	 */
	protected void initHead(){
		
	}
}
