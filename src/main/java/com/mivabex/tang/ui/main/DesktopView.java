/*
 * Custom layout that builds three tiles from one item layout and places them in a two-by-two grid
 * around its centre, leaving the bottom-right cell empty. onMeasure finds the tallest tile and
 * derives the vertical gap from it. onLayout then positions each child by its index, using that
 * gap and a fixed horizontal gap. The tile ids set here are what DesktopActivity's click switch
 * reads.
 */
package com.mivabex.tang.ui.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivabex.tang.R;
import com.mivabex.tang.ui.profile.DesktopItemView;

import common.utils.AppUtils;
import common.utils.DebugLog;

public class DesktopView extends ViewGroup{
	private DesktopItemView queryItem;//查询
	private DesktopItemView sendItem;//发送
	private DesktopItemView moreItem;//期待
	
	/**
	 * Horizontal gap between the two columns, in pixels converted from 60 dp.
	 */
	private final int H_GAP = AppUtils.dip2px(60);
	private int V_GAP = 0;
	/**
	 * Only grows across measure passes. It stays 0 until a visible child has been measured, and
	 * onLayout places nothing while it is 0.
	 */
	private int itemHeight = 0;
	private int w;
	private int h;
	
	public DesktopView(Context context) {
		super(context);
		init();
	}	

	public DesktopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		final View queryView = LayoutInflater.from(getContext()).inflate(R.layout.desktop_item_layout, null);
		final View sendView = LayoutInflater.from(getContext()).inflate(R.layout.desktop_item_layout, null);
		final View moreView = LayoutInflater.from(getContext()).inflate(R.layout.desktop_item_layout, null);
		// The ids are the small ITEM_ID constants below, so one shared listener can tell the tiles
		// apart.
		queryView.setId(ITEM_ID_QUERY);
		sendView.setId(ITEM_ID_SEND);
		moreView.setId(ITEM_ID_MORE);
		
		queryItem = new DesktopItemView(queryView,R.drawable.desktop_query_normal,R.drawable.desktop_query_selected,"查询快递");
		sendItem = new DesktopItemView(sendView,R.drawable.desktop_send_normal,R.drawable.desktop_send_selected,"发快递");
		moreItem = new DesktopItemView(moreView,R.drawable.desktop_more_normal,R.drawable.desktop_more_selected,"敬请期待");
		
		addView(queryItem.getView());
		addView(sendItem.getView());
		addView(moreItem.getView());
	}
	
	/**
	 * All three tiles get the same listener; DesktopItemView does the wiring.
	 */
	public void setOnclikListener(OnClickListener listener){
		queryItem.setOnclickListener(listener);
		sendItem.setOnclickListener(listener);
		moreItem.setOnclickListener(listener);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		w = getMeasuredWidth();
		h = getMeasuredHeight();
		DebugLog.v("kk", "===========w:"+getWidth() + " h:"+getHeight());
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				if(child.getMeasuredHeight() > itemHeight){
					itemHeight = child.getMeasuredHeight();
				}
			}
		}
		// The vertical gap is 30% of the height left after two rows. For h = 1000 and itemHeight =
		// 300 it is (1000-600)*3/10 = 120.
		V_GAP = (h - itemHeight*2)*3/10;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE && itemHeight != 0) {
				int left = 0;
				int top = 0;
				// Index 0 sits up-left of centre, 1 up-right and 2 down-left. With w = 1080, h =
				// 1000, V_GAP = 120, 300 px tiles and a 180 px H_GAP, tile 0 lands at left
				// 540-90-300 = 150 and top 500-60-300 = 140. Any further child keeps left and top
				// at 0.
				if(i == 0){
					left = w/2 - H_GAP/2 - child.getMeasuredWidth();
					top = h/2 - V_GAP/2 - child.getMeasuredHeight();
				}else if(i == 1){
					left = w/2 + H_GAP/2;
					top = h/2 - V_GAP/2 - child.getMeasuredHeight();
				}else if(i == 2){
					left = w/2 - H_GAP/2 - child.getMeasuredWidth();
					top = h/2 + V_GAP/2;
				}
				child.layout(left, top, left+child.getMeasuredWidth(), top+child.getMeasuredHeight());
			}
		}
	}
	
	public static final int ITEM_ID_QUERY = 1;
	public static final int ITEM_ID_SEND = 2;
	public static final int ITEM_ID_MORE = 3;

}
