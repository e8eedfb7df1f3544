/*
 * Shows one address list, senders or receivers, in a pull-to-refresh list, either for browsing or
 * in select mode. Rows arrive in three ways: the database query described below, a server fetch
 * for senders whose success starts that same query, and reset called by the hosting activity.
 * is_sender and the select flag live in the arguments bundle, so a recreated fragment restores
 * them in onCreateView. A broadcast receiver is registered while the view exists, and a row click
 * either passes the address to SendActivity or opens the edit screen.
 */
package com.mivabex.tang.ui.address;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AddressManager;
import com.mivabex.tang.data.AddressModel;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;
import com.mivabex.tang.data.IListLoadListener;
import com.mivabex.tang.db.dao.AddressDaoHelper;
import com.mivabex.tang.ui.BaseFragment;
import com.mivabex.tang.ui.send.SendActivity;

import common.utils.AppUtils;
import common.view.pullrefresh.PullToRefreshBase;
import common.view.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One address list. is_sender 1 shows senders and 0 shows receivers. Rows are read from the
 * database on DbOpHandlerThread, and the result comes back to mHandler as QUERY_ALL_ADDRESS.
 */
public class AddressListFragment extends BaseFragment implements
		IListLoadListener<List<AddressModel>>,View.OnClickListener{

	private PullToRefreshListView mPullListView;
	private View mRootView;
	private ListView mListView;

	private boolean isSelect = false;
	private Button addressAdd;
	private AddressListAdapter adapter;
	
	private View bottomLayout;
	
	/**
	 * Runs on the looper of the thread that creates the fragment. The result is copied into a new
	 * list, so a null result shows an empty list. The pull spinner is stopped even when no pull
	 * started the load.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DbOpType.QUERY_ALL_ADDRESS:
				List<AddressModel> result = new ArrayList<AddressModel>();
				if (msg.obj != null)
					result.addAll((Collection<? extends AddressModel>) msg.obj);
				mPullListView.onPullDownRefreshComplete();
				
				adapter.setData(result);
				break;

			default:
				break;
			}
		}
	};
	/**
	 * The no-arg constructor leaves this at 0, so such an instance shows receivers. A recreated
	 * instance reads it, and isSelect, back from its arguments in onCreateView.
	 */
	private int is_sender;
	
	/**
	 * Needs the view to exist already, since adapter is only set in initView.
	 */
	public void reset(List<AddressModel> list)
	{
		adapter.setData(list);
	}
	
	/**
	 * Also writes the flag into the arguments when they exist, so a recreated instance keeps it.
	 * An instance from the no-arg constructor keeps it only in the field.
	 */
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
		if(getArguments()!=null)
			getArguments().putBoolean("select", isSelect);
	}

	public AddressListFragment() {
		super();
	}

	/**
	 * Creates the arguments bundle so that is_sender survives recreation.
	 */
	public AddressListFragment(int is_sender)
	{
		super();
		this.is_sender = is_sender;
		setArguments(new Bundle());
		getArguments().putInt("is_sender", is_sender);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(getArguments()!=null)
		{
			is_sender=getArguments().getInt("is_sender");
			isSelect=getArguments().getBoolean("select");
		}
		mRootView = inflater.inflate(R.layout.fragment_address_list_layout,
				container, false);
		initView();
		initData();
		return mRootView;
	}
	/**
	 * Holds a hide request made before the view exists; initView applies it to the newly inflated
	 * bar.
	 */
	boolean hideBottom = false;
	public void hideBottomLayout()
	{
		if(bottomLayout!=null)
		bottomLayout.setVisibility(View.GONE);
		hideBottom=true;
	}
	private void initView() {
		
		mPullListView = (PullToRefreshListView) mRootView
				.findViewById(R.id.list_view);

		mPullListView.setPullLoadEnabled(false);
		// Pull-to-refresh is offered only when browsing, not in select mode.
		if (!isSelect)
			mPullListView.setPullRefreshEnabled(true);
		else
			mPullListView.setPullRefreshEnabled(false);
		mPullListView.setScrollLoadEnabled(false);
		mPullListView.getFooterLoadingLayout().setVisibility(View.GONE);
		
		mListView = mPullListView.getRefreshableView();
		
        mListView.setDivider(MainApplication.getContext().getResources().getDrawable(R.drawable.list_divider_bg));  
        mListView.setDividerHeight(1);
		
		mListView.setVerticalScrollBarEnabled(false);
		
		bottomLayout=mRootView.findViewById(R.id.tab_bar);
		if(hideBottom)
			bottomLayout.setVisibility(View.GONE);
		addressAdd=(Button) mRootView.findViewById(R.id.address_add);
		addressAdd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Senders always open the add screen as from the list. Receivers open it as from
				// the send screen in select mode, and as from the list otherwise.
				if(is_sender==1)
				AddAndEditAddressActivity.showAddForResult(getActivity(),AddressListActivity.REQUEST_CODE_ADD,AddAndEditAddressActivity.FROM_LIST ,AddAndEditAddressActivity.TYPE_SENDER);
				else if(isSelect)
				AddAndEditAddressActivity.showAddForResult(getActivity(),AddressListActivity.REQUEST_CODE_ADD,AddAndEditAddressActivity.FROM_SEND ,AddAndEditAddressActivity.TYPE_RECEIVER);
				else 
				AddAndEditAddressActivity.showAddForResult(getActivity(),AddressListActivity.REQUEST_CODE_ADD,AddAndEditAddressActivity.FROM_LIST ,AddAndEditAddressActivity.TYPE_RECEIVER);
			}
			
		});
		adapter = new AddressListAdapter(getActivity(), this);
		mListView.setAdapter(adapter);
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Senders are fetched from the server with this fragment as listener;
						// receivers are only reread from the local database.
						if(is_sender==1)
							AddressManager.getInstance().getAddressListFromServer(AddressListFragment.this, true);
						else
						DbOpHandlerThread
						.getInstance()
						.sendMessage(
								DbOpHandlerThread
										.getInstance()
										.ObtainMessage(
												DbOpType.QUERY_ALL_ADDRESS,
												new DbOpParam(mHandler, is_sender)));
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refreshView.setPullLoadEnabled(false);
					}

				});
		TextView  emptyView=(TextView)mRootView.findViewById(R.id.empty_view);
		if(is_sender==1)
		{
			emptyView.setText("常用寄件人地址列表为空");
			addressAdd.setText("添加寄件人地址");
		}
		else
		{
			emptyView.setText("常用收件人地址列表为空");
			addressAdd.setText("添加收件人");
		}
		mListView.setEmptyView(mRootView.findViewById(R.id.empty_view));
	}
	
	private void initData() {
		// Senders load from the database when it already holds any. With none, a pull refresh is
		// started, which fetches from the server, except in select mode, where the list stays
		// empty. Receivers always load from the database.
		if(is_sender==1)
		{
			if(AddressDaoHelper.getInstance().count(is_sender)>0)
			{
				DbOpHandlerThread
				.getInstance()
				.sendMessage(
						DbOpHandlerThread
								.getInstance()
								.ObtainMessage(
										DbOpType.QUERY_ALL_ADDRESS,
										new DbOpParam(mHandler, is_sender)));
			}
			else
			{
				if(!isSelect)
				mPullListView.doPullRefreshing(true, 10);
			}
		}
		else
		{
			DbOpHandlerThread
			.getInstance()
			.sendMessage(
					DbOpHandlerThread
							.getInstance()
							.ObtainMessage(
									DbOpType.QUERY_ALL_ADDRESS,
									new DbOpParam(mHandler, is_sender)));
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
		// as the view.
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_add_address");
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();
			if (action != null && action.equals("action_add_address")) {
				// an address was added: reload the list from the database
				DbOpHandlerThread
				.getInstance()
				.sendMessage(
						DbOpHandlerThread
								.getInstance()
								.ObtainMessage(
										DbOpType.QUERY_ALL_ADDRESS,
										new DbOpParam(mHandler, is_sender)));
			}
		}
	};

	@Override
	public void onLoadFromLocalSuccess(List<AddressModel> result,
			boolean isHasMore) {
		
	}

	@Override
	public void onLoadFromServerSuccess(List<AddressModel> result,
			boolean isHasMore) {
		// The server result itself is not used; the list is reread from the database for this
		// is_sender.
		DbOpHandlerThread
		.getInstance()
		.sendMessage(
				DbOpHandlerThread
						.getInstance()
						.ObtainMessage(
								DbOpType.QUERY_ALL_ADDRESS,
								new DbOpParam(mHandler, is_sender)));
	}

	@Override
	public void onLoadFromServerFail(String errorMessage) {
		// Stops the spinner and leaves the current rows in place.
		mPullListView.onPullDownRefreshComplete();
	}

	@Override
	public void onLoadMoreFromLocalSuccess(List<AddressModel> result,
			boolean isHasMore) {
	}

	@Override
	public void onLoadMoreFromServerSuccess(List<AddressModel> result,
			boolean isHasMore) {
	}

	@Override
	public void onLoadMoreFromServerFail(String errorMessage) {

	}

	@Override
	public void onClick(View v) {
		AddressListAdapter.AddressItemHolder holder;
		// The clicked view is the adapter's row root, whose tag is its holder.
		holder = (AddressListAdapter.AddressItemHolder) v.getTag();
		AddressModel model = holder.model;
		// In select mode only a receiver can be picked, and it is passed to SendActivity as JSON;
		// clicking a sender does nothing. When browsing, the row opens the edit screen with its id
		// and sender flag.
		if(isSelect)
		{
			// if收件人，选择本地收件人
			if(is_sender==0)
			SendActivity.show(getActivity(),AppUtils.gson.toJson(model));
		}
		else
		AddAndEditAddressActivity.showEditForResult(getActivity(),AddressListActivity.REQUEST_CODE_EDIT,AddAndEditAddressActivity.FROM_LIST,model.get_id(),model.getIs_sender());
		
	}
	
}
