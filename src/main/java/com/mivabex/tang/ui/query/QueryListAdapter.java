package com.mivabex.tang.ui.query;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The query result rows: the history rows, with QueryItemViewHolder inherited. A history row
 * opens the detail by its own click listener; here that listener is taken off, so the tap reaches
 * QueryFragment.onItemClick, which also records the company and the behaviour.
 */
public class QueryListAdapter extends QueryHistoryListAdapter {

	public QueryListAdapter(Context c) {
		super(c);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		v.setOnClickListener(null);
		v.setClickable(false);
		return v;
	}
}
