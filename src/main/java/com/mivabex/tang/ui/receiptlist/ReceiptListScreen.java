/*
 * Shows one receipt type as a pull-to-refresh list, feeding a ReceiptListAdapter from dataList,
 * which is kept sorted by descending id. Loads go through ReceiptsManager, which answers through
 * the IListLoadListener callbacks here: first pages replace the list via dealFirst, and later
 * pages append via dealMore. Paging reads the local store first. Once a local load reports no more
 * data (localLoadFinish), paging continues from the server, with the last id as the cursor. Owners
 * call warp after attaching the view, and call updateInsert, updateDelete and refresh when records
 * change.
 */
package com.mivabex.tang.ui.receiptlist;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.IListLoadListener;
import com.mivabex.tang.data.RECEIPT_TYPE;
import com.mivabex.tang.data.ReceiptModel;
import com.mivabex.tang.data.ReceiptsManager;
import com.mivabex.tang.db.dao.ReceiptDaoHelper;
import com.mivabex.tang.ui.chat.INewMessageCallback;
import com.mivabex.tang.ui.login.LoginActivity;

import common.utils.DebugLog;
import common.view.pullrefresh.PullToRefreshBase;
import common.view.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReceiptListScreen implements IListLoadListener<List<ReceiptModel>>, INewMessageCallback{
	public RECEIPT_TYPE type;
	private View mRootView;
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private ReceiptListAdapter adapter;
	private List<ReceiptModel> dataList;
	private Activity context;
	/**
	 * Set by warp after the first automatic pull-down, so later warp calls don't refresh again.
	 */
	public boolean isAutoRefrenshComplete = false;
	/**
	 * True once local paging is exhausted or a server first page has arrived; it decides whether
	 * pull-up fetches the next page from the server or from the local store.
	 */
	private boolean localLoadFinish = false;
	private View emptyLayout;
	private TextView emptyView;
	private Button loginBt;
	private View hasTryLayout;
	
	/**
	 * Orders by id descending, e.g. ids 3, 9, 5 become 9, 5, 3, so getLastId yields the smallest
	 * loaded id as the paging cursor.
	 */
	Comparator<ReceiptModel> comparator = new Comparator<ReceiptModel>() {
		
		@Override
		public int compare(ReceiptModel lhs, ReceiptModel rhs) {
			return lhs.getId() > rhs.getId() ? -1 : lhs.getId() < rhs.getId() ? 1 : 0 ;
		}
	};
	
	public ReceiptListScreen(Activity context, RECEIPT_TYPE type) {
		this.context = context;
		this.type = type;
		mRootView = MainApplication.mLayoutInflater.inflate(R.layout.receipt_list_screen_layout, null);
		mPullListView = (PullToRefreshListView) mRootView.findViewById(R.id.list_view);
		// More is loaded by scrolling to the end of the list rather than by a pull-up gesture.
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setScrollLoadEnabled(true);
		mListView = mPullListView.getRefreshableView();
		mListView.setDivider(MainApplication.getContext().getResources().getDrawable(R.drawable.list_divider_bg)); // 设置分割线的Drawable
		mListView.setDividerHeight(1); // 设置分割线的高度
		mListView.setFooterDividersEnabled(false);
		mListView.setVerticalScrollBarEnabled(true);
		adapter = new ReceiptListAdapter(context, type);
		mListView.setAdapter(adapter);
		dataList = new ArrayList<ReceiptModel>();
		
		emptyLayout = mRootView.findViewById(R.id.emapty_layout);
		hasTryLayout = mRootView.findViewById(R.id.has_try_layout);
		emptyView = (TextView) mRootView.findViewById(R.id.empty_view);
		loginBt = (Button) mRootView.findViewById(R.id.login_bt);
		loginBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the "action_finish" broadcast to any registered receiver before the login
				// screen opens.
				MainApplication.getContext().sendBroadcast(new Intent("action_finish"));
				LoginActivity.show(MainApplication.getContext(), LoginActivity.FROM_NO_BACK);
			}
		});
		
		// Without an account only the empty and trial layouts show, and no refresh listener is
		// attached, so gestures trigger no loads.
		if(AccountManager.getInstance().getAccount() == null){
			emptyLayout.setVisibility(View.VISIBLE);
			hasTryLayout.setVisibility(View.VISIBLE);
		}else{
			mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Needs a non-empty token; otherwise the indicator is closed at once instead
					// of waiting for a callback. An id of -1 requests the first page.
					if(AccountManager.getInstance().getAccount() != null && !TextUtils.isEmpty(AccountManager.getInstance().getAccount().getToken())){
						ReceiptsManager.getInstance().getReceiptListFromServer(type, ReceiptListScreen.this, -1);
					}else{
						mPullListView.onPullDownRefreshComplete();
					}
				}
	
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Pull-down stays off during a pull-up load; it is turned back on by
					// dealMore's else branch or by onLoadMoreFromServerFail.
					mPullListView.setPullRefreshEnabled(false);
					if(localLoadFinish){
						ReceiptsManager.getInstance().getReceiptListFromServer(type, ReceiptListScreen.this, getLastId());
					}else{
						ReceiptsManager.getInstance().getReceiptListFromLocal(type, ReceiptListScreen.this, getLastId());
					}
				}
			});
		}
	}
	
	public View getScreenView() {
		return mRootView;
	}
	
	public void setCode(String code) {
		if (adapter != null)
			adapter.setCode(code);
	}
	
	public void warp(){
		// With an account, it loads from local only while the list is empty, and fires the
		// automatic pull-down (a server load through the listener) once per screen.
		if(AccountManager.getInstance().getAccount() != null){
			Log.i("refresh", "--");
			if(dataList.size() <= 0){
				ReceiptsManager.getInstance().getReceiptListFromLocal(type, this, -1);
			}
			if(!isAutoRefrenshComplete){
				mPullListView.doPullRefreshing(true, 50);
				isAutoRefrenshComplete = true;
			}
		}
	}
	
	public void refresh(){
		ReceiptsManager.getInstance().getReceiptListFromLocal(type, this, -1);
	}
	
	/**
	 * On an empty list it reloads the first local page instead of inserting; otherwise it fetches
	 * the record by id, appends it and re-sorts.
	 */
	public void updateInsert(int id) {
		if(dataList.size() == 0){
			ReceiptsManager.getInstance().getReceiptListFromLocal(type, this, -1);
		}else{
			ReceiptModel model = ReceiptDaoHelper.getInstance().query(id);
			dataList.add(model);
			adapter.initData(sort(dataList));
			adapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Removes only the first entry with a matching id; an unknown id leaves the list untouched.
	 */
	public void updateDelete(int id) {
		if(dataList.size() == 0){
			return ;
		}else{
			for(int i=0; i<dataList.size(); i++){
				if(id == dataList.get(i).getId()){
					dataList.remove(i);
					adapter.initData(sort(dataList));
					adapter.notifyDataSetChanged();
					return ;
				}
			}
		}
	}
	
	/**
	 * A local first page only closes the pull-down indicator, while a server first page also
	 * resets the footer and the has-more state.
	 */
	private void dealFirst(List<ReceiptModel> result, boolean hasMore, boolean isLocal){
		dataList.clear();
		dataList.addAll(sort(result));
		adapter.initData(dataList);
		adapter.notifyDataSetChanged();
		if(adapter.getCount() == 0){
			//dataList为空时显示
			emptyLayout.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.VISIBLE);
		}else{
			//dataList不为空时隐藏
			emptyLayout.setVisibility(View.GONE);
		}
		mPullListView.onPullDownRefreshComplete();
		if(!isLocal){
			mPullListView.onPullUpRefreshComplete();
			mPullListView.setHasMoreData(hasMore);
			if(hasMore){
				mPullListView.getFooterLoadingLayout().setVisibility(View.VISIBLE);
			}else{
				mPullListView.getFooterLoadingLayout().setVisibility(View.GONE);
			}
		}
	}
	
	private void dealMore(List<ReceiptModel> result, boolean hasMore, boolean isLocal){
		// Appends, then re-sorts the whole list, so rows stay in descending id order across pages.
		dataList.addAll(result);
		adapter.initData(sort(dataList));
		adapter.notifyDataSetChanged();
		if(adapter.getCount() == 0){
			//dataList为空时显示
			emptyLayout.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.VISIBLE);
		}else{
			//dataList不为空时隐藏
			emptyLayout.setVisibility(View.GONE);
		}
		
		DebugLog.v("has", "dealMore----------" + hasMore);
		// A local page with no more data hands paging over to the server: the footer and
		// hasMoreData stay on, so the next scroll to the end calls the server.
		if(isLocal && !hasMore){
			mPullListView.onPullUpRefreshComplete();
			mPullListView.setHasMoreData(true);
			mPullListView.getFooterLoadingLayout().setVisibility(View.VISIBLE);
			localLoadFinish = true;
		}else{
			mPullListView.onPullUpRefreshComplete();
			mPullListView.setHasMoreData(hasMore);
			if(hasMore){
				mPullListView.getFooterLoadingLayout().setVisibility(View.VISIBLE);
			}
			mPullListView.setPullRefreshEnabled(true);
		}
	}
	
	private int getLastId(){
		// Returns -1 when the list is empty, the same value used to request a first page.
		if(null == dataList || dataList.size() == 0){
			return -1;
		}else{
			return dataList.get(dataList.size() - 1).getId();
		}
	}
	
	public List<ReceiptModel> sort(List<ReceiptModel> result){
		// Sorts in place and returns the same list object.
		Collections.sort(result, comparator);
		return result;
	}
	
	@Override
	public void onLoadFromLocalSuccess(List<ReceiptModel> result, boolean hasMore) {
		Log.i("refresh", "-onLoadFromLocalSuccess-");
		// localLoadFinish mirrors !hasMore, so pull-up keeps reading local pages until the store
		// runs out.
		if(!hasMore){
			localLoadFinish = true;
		}else{
			localLoadFinish = false;
		}
		dealFirst(result, hasMore, true);
	}

	@Override
	public void onLoadMoreFromServerFail(String errmsg) {
		mPullListView.onPullUpRefreshComplete();
		// Keeps hasMoreData true so the user can retry by scrolling to the end again.
		mPullListView.setHasMoreData(true);
		mPullListView.getFooterLoadingLayout().setVisibility(View.VISIBLE);
		mPullListView.setPullRefreshEnabled(true);
	}

	@Override
	public void onLoadFromServerSuccess(List<ReceiptModel> result, boolean hasMore) {
		dealFirst(result, hasMore, false);
		// After a server refresh, further pages also come from the server.
		localLoadFinish = true;
	}

	@Override
	public void onLoadFromServerFail(String errmsg) {
		mPullListView.onPullDownRefreshComplete();
	}

	@Override
	public void onLoadMoreFromServerSuccess(List<ReceiptModel> result, boolean hasMore) {
		dealMore(result, hasMore, false);
	}

	@Override
	public void onLoadMoreFromLocalSuccess(List<ReceiptModel> result, boolean hasMore) {
		dealMore(result, hasMore, true);
	}
	
	@Override
	public void onChange() {
		// Only redraws the current rows; dataList is not reloaded.
		adapter.notifyDataSetChanged();
	}
	
}
