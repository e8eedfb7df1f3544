/*
 * Builds one ReceiptListScreen per entry of a position-to-type map in the constructor and hands
 * their root views to a ViewPager. A screen's view is added when the pager asks for its page and
 * removed when the page is dropped. Screens are kept for the adapter's lifetime, so a page that
 * comes back reuses the same screen and its loaded list.
 */
package com.mivabex.tang.ui.receiptlist;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.mivabex.tang.data.RECEIPT_TYPE;

import java.util.HashMap;
import java.util.Map;

/**
 * 回单列表左右滑动的Adapter
 *
 */
public class ReceiptListPagerAdapter extends PagerAdapter {

	private Map<Integer, ReceiptListScreen> screenList = new HashMap<Integer, ReceiptListScreen>();
	private Activity context;
	private Map<Integer, RECEIPT_TYPE> screenType = new HashMap<Integer, RECEIPT_TYPE>();
	
	public ReceiptListPagerAdapter(Activity context, Map<Integer, RECEIPT_TYPE> screenType) {
		this.context = context;
		this.screenType = screenType;
		screenList.clear();
		// Positions are taken to be the keys 0 to size-1; a missing key gives a screen built with
		// a null type.
		for (int i=0; i < screenType.size(); i++) {
			ReceiptListScreen screen = new ReceiptListScreen(context, screenType.get(i));
			screenList.put(i, screen);
		}
	}
	
	public ReceiptListScreen getReceiptListScreenBy(int position) {
		return screenList.get(position);
	}
	
	@Override
	public int getCount() {
		return screenType.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the screen's view itself as the page object, so an identity
		// check is enough.
		return view == object;
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		Log.d("testPagerAdapter", "this position:" + position);
		ReceiptListScreen screen = screenList.get(position);
		Log.d("testPagerAdapter", "current:" + screen.type.getCode());
		((ViewPager)container).addView(screen.getScreenView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		return screen.getScreenView();
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		// Looks the view up by position rather than using the passed object; the screen stays
		// cached, so a later instantiateItem adds the same view back.
		ReceiptListScreen screen = screenList.get(position);
		if (screen != null)
			((ViewPager) container).removeView(screen.getScreenView());
	}
}
