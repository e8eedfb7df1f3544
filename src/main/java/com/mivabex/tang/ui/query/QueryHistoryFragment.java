/*
 * Shows the user's saved delivery queries as a list, with a custom title bar holding the avatar, a
 * scan button and a search box. onCreateView inflates the layout and builds the title, adapter and
 * empty text. It then calls initData, which posts a QUERY_QUERY_HISTORY_LIST request to
 * DbOpHandlerThread carrying this fragment's handler. The reply comes back through that handler,
 * which fills the adapter and shows either the list with its subtitle or the empty text. A
 * broadcast registered for the life of the view triggers the same reload, and the avatar animation
 * hooks come from MainBaseFragment.
 */
package com.mivabex.tang.ui.query;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;
import com.mivabex.tang.data.QueryModel;
import com.mivabex.tang.ui.main.MainActivity;
import com.mivabex.tang.ui.main.MainBaseFragment;
import com.mivabex.tang.ui.main.MenuActivity;
import com.mivabex.tang.view.CustomTitleLayout;
import com.zxing.activity.CaptureActivity;

import common.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class QueryHistoryFragment extends MainBaseFragment {

	View mRootView;

	ListView listView;

	TextView emptyView;

	QueryHistoryListAdapter mAdapter;

	/**
	 * Created without a Looper, so the handler runs its messages on the thread that constructs the
	 * fragment. That makes it the safe place for the database thread's reply to touch views.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DbOpType.QUERY_QUERY_HISTORY_LIST:
				// A null result becomes an empty list, so a reply with no data still switches the
				// screen to the empty text instead of failing on size().
				List<QueryModel> list = new ArrayList<QueryModel>();
				if (msg.obj != null) {
					list = (List<QueryModel>) msg.obj;
				}

				if (mAdapter != null)
					mAdapter.setData(list);

				// subTitle is hidden together with the list, so with no rows only the empty text
				// is on screen.
				if (list.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					subTitle.setVisibility(View.GONE);

				} else {
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					subTitle.setVisibility(View.VISIBLE);
				}

				break;

			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_query_history_layout,
				container, false);

		initView();
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Paired with unregisterReceiver in onDestroyView, so each view lifetime holds exactly one
		// registration on the activity.
		getActivity().registerReceiver(receiver,
				new IntentFilter("action_update_query_list"));
	}

	private void initView() {

		initTitle();

		listView = (ListView) mRootView.findViewById(R.id.list_view);
		emptyView = (TextView) mRootView.findViewById(R.id.empty_view);

		mAdapter = new QueryHistoryListAdapter(getActivity());

		listView.setDivider(MainApplication.getContext().getResources()
				.getDrawable(R.drawable.list_divider_bg));
		listView.setDividerHeight(1);
		listView.setAdapter(mAdapter);

		// Looked up before initData runs because the handler's reply toggles subTitle's
		// visibility.
		subTitle = mRootView.findViewById(R.id.sub_title);

		// Seeds the adapter with one fixed entry; the database reply in handleMessage replaces it
		// through setData.
		List<QueryModel> mData = new ArrayList<QueryModel>();
		QueryModel data = new QueryModel();
		data.mail_num = "1234";
		data.com_name = "顺丰速运";
		mData.add(data);
		mAdapter.setData(mData);

		emptyView.setText("暂时没有查询记录，请点击上方输入框或者直接扫描");
		// The empty text starts visible alongside the list; whichever the handler's reply picks
		// then wins.
		emptyView.setVisibility(View.VISIBLE);

		initData();
	}

	View subTitle;

	CustomTitleLayout title;

	@Override
	protected void initHead() {
		// With no signed-in account, a null URL makes the head view fall back to the default user
		// image.
		if (AccountManager.getInstance().getAccount() == null) {
			title.getHeadView().setUrl(null, AppEnv.DEFAULT_HEAD_USER);
		} else {
			String headUrl = AccountManager.getInstance().getAccount()
					.getHeadUrl();
			title.getHeadView().setUrl(headUrl, AppEnv.DEFAULT_HEAD_USER);
		}
	}

	private void initData() {
		// DbOpParam carries this fragment's handler so the database thread can post its result
		// back. The handler acts only on replies whose what equals this same op type.
		DbOpHandlerThread.getInstance().sendMessage(
				DbOpHandlerThread.getInstance().ObtainMessage(
						DbOpType.QUERY_QUERY_HISTORY_LIST,
						new DbOpParam(handler, null)));
	}

	private void initTitle() {
		title = (CustomTitleLayout) mRootView.findViewById(R.id.title);
		title.showHead();

		initHead();

		title.getHeadView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The breathing animation is stopped before the menu opens.
				stopHeadBreathe();
				MenuActivity.show(getActivity());
			}
		});
		title.setRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the scanner with MainActivity's scan request code.
				CaptureActivity.show(getActivity(), MainActivity.REQUEST_CODE_SCAN, 1);
			}
		});

		// The title's middle area is emptied so the search text view added below is its only
		// child.
		title.getMidLayout().removeAllViews();

		TextView searchView = new TextView(getActivity());
		searchView
				.setBackgroundResource(R.drawable.title_search_bg);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				AppUtils.dip2px(33));

		searchView.setText("请输入快递单号");
		searchView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		searchView.setTextColor(Color.parseColor("#fe4d7d"));
		searchView.setTextSize(16);
		param.gravity = Gravity.CENTER;
		param.leftMargin = AppUtils.dip2px(56);
		param.rightMargin = AppUtils.dip2px(56);
		title.getMidLayout().addView(searchView, param);

		searchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}

	@Override
	public void onActivityResult(int requstCode, int resultCode, Intent data) {

	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(receiver);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Another screen broadcasts this action to make the history reload from the database.
			if (intent.getAction().equals(
					"action_update_query_list")) {

				initData();
			}

		}
	};

	@Override
	protected void onStartHeadBreathe() {
		// animation is inherited from MainBaseFragment; clearAnimation in onStopHeadBreathe ends
		// it.
		title.getHeadLayout().startAnimation(animation);
	}

	@Override
	protected void onStopHeadBreathe() {
		title.getHeadLayout().clearAnimation();

	}

	@Override
	protected void onShowNotifyHint(boolean isShow) {
		title.showNotifacitonHint(isShow);

	}

	/**
	 * Reloads the avatar from the signed-in account's head URL, with the default user image as
	 * fallback.
	 */
	public void setHead(Bitmap bt) {

		title.getHeadView().setUrl(
				AccountManager.getInstance().getAccount().getHeadUrl(),
				AppEnv.DEFAULT_HEAD_USER);
	}
}
