/*
 * Hosts the receipt list in a ViewPager whose only screen, index 0, shows RECEIPT_TYPE.ALL.
 * onCreateView registers a receiver for insert and delete broadcasts, which pass the record id to
 * screen 0's updateInsert or updateDelete. onViewCreated builds the pager and then registers
 * screen 0 with UnreadMessageManager; onDestroyView undoes both registrations. onResume and page
 * selection call warp on the shown screen.
 */
package com.mivabex.tang.ui.receiptlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivabex.tang.R;
import com.mivabex.tang.data.RECEIPT_TYPE;
import com.mivabex.tang.ui.BaseFragment;
import com.mivabex.tang.ui.chat.UnreadMessageManager;
import com.mivabex.tang.view.CustomTitleLayout;

import java.util.HashMap;
import java.util.Map;

public class ReceiptListFragment extends BaseFragment implements
		View.OnClickListener {

	ViewPager mViewPager;

	public final static String ACTION_REFRESH = "action_refresh";

	public final static String ACTION_INSERT = "action_insert";

	public final static String ACTION_DELETE = "action_delete";

	public final static String EXTRA_ID = "id";

	CustomTitleLayout title;

	ReceiptListPagerAdapter mPagerAdapter;

	private View mRootView;

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the id extra passes -1 on.
			int id = intent.getIntExtra(EXTRA_ID, -1);
			if (intent.getAction().equals(ACTION_INSERT)) {
				dealInsert(id);

			} else if (intent.getAction().equals(ACTION_DELETE)) {
				dealDelete(id);
			}

		}
	};

	private void dealInsert(int id) {
		mPagerAdapter.getReceiptListScreenBy(0).updateInsert(id);
	}

	private void dealDelete(int id) {
		mPagerAdapter.getReceiptListScreenBy(0).updateDelete(id);
	}

	IntentFilter filter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_receipt_layout,
				container, false);

		// Only insert and delete are in the filter, so ACTION_REFRESH broadcasts never reach this
		// receiver.
		filter = new IntentFilter(ACTION_INSERT);
		filter.addAction(ACTION_DELETE);
		getActivity().registerReceiver(receiver, filter);

		return mRootView;
	}

	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(receiver);
		UnreadMessageManager.getInstance().unRegisterCallback(
				mPagerAdapter.getReceiptListScreenBy(0));
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// initView must run first because it creates mPagerAdapter, which the callback
		// registration reads.
		initView();

		UnreadMessageManager.getInstance().registerCallback(
				mPagerAdapter.getReceiptListScreenBy(0));

		super.onViewCreated(view, savedInstanceState);
	}

	private void initView() {

		title = (CustomTitleLayout) mRootView.findViewById(R.id.title);

		mViewPager = (ViewPager) mRootView.findViewById(R.id.view_pager);
		// Only key 0 is mapped, so the pager holds a single screen showing all receipts.
		Map<Integer, RECEIPT_TYPE> screenType = new HashMap<Integer, RECEIPT_TYPE>();
		screenType.put(0, RECEIPT_TYPE.ALL);

		mPagerAdapter = new ReceiptListPagerAdapter(getActivity(), screenType);
		mViewPager.setAdapter(mPagerAdapter);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Selecting a page rebinds that screen and moves the pager to it.
				mPagerAdapter.getReceiptListScreenBy(position).warp();
				setCurrentTabIndex(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// The title's left button closes the host activity.
		title.setLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}

	/**
	 * Starts at 0 and changes only in onClick; onResume rebinds the screen at this index.
	 */
	private int currentTab = 0;

	private void setTabIndex(int index) {

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		mPagerAdapter.getReceiptListScreenBy(currentTab).warp();
	}

	public void resetScreen() {
		// Clears the auto-refresh-complete flag on screen 0.
		mPagerAdapter.getReceiptListScreenBy(0).isAutoRefrenshComplete = false;
	}

	private void setCurrentTabIndex(int currentTab) {
		mViewPager.setCurrentItem(currentTab);
		setTabIndex(currentTab);
	}

	@Override
	public void onClick(View v) {
		// Clicked views with id 0 or 1 select that tab; any other id is ignored.
		switch (v.getId()) {
		case 0:
			currentTab = 0;
			setCurrentTabIndex(currentTab);
			break;

		case 1:
			currentTab = 1;
			setCurrentTabIndex(currentTab);
			break;
		}
	}

}
