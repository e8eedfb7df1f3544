/*
 * Adapts a list of QueryModel entries into history rows. setData copies the given list into its
 * own list and refreshes the view. getView inflates a row once, keeps its widgets in a
 * QueryItemViewHolder and reuses it. warp fills the row from its model and makes a tap open
 * ReceiptDetailActivity with the model as JSON.
 */
package com.mivabex.tang.ui.query;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.QueryModel;
import com.mivabex.tang.ui.receiptdetail.ReceiptDetailActivity;
import com.mivabex.tang.view.CircleImageView;

import common.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class QueryHistoryListAdapter extends BaseAdapter {

	Context context;

	public QueryHistoryListAdapter(Context c) {
		this.context = c;
	}

	private List<QueryModel> mData = new ArrayList<QueryModel>();

	public void setData(List<QueryModel> data) {
		// A null list is ignored, leaving the current rows in place. Otherwise the entries are
		// copied, so later changes to the caller's list do not show until setData is called again.
		if (data != null) {
			this.mData.clear();
			this.mData.addAll(data);
			this.notifyDataSetChanged();
		}
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	/**
	 * Row ids are just positions, so they do not follow an entry when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = null;
		QueryItemViewHolder holder = null;
		if (convertView == null) {
			v = MainApplication.mLayoutInflater.inflate(
					R.layout.query_history_item_layout, null);
			holder = new QueryItemViewHolder();
			holder.rootView = v;
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.head = (CircleImageView) v.findViewById(R.id.head);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (QueryItemViewHolder) convertView.getTag();
		}

		// A recycled row keeps its old holder, so the model is reassigned on every call before
		// warp rebinds the widgets.
		holder.model = mData.get(position);
		holder.warp();
		return v;

	}

	public class QueryItemViewHolder {

		public CircleImageView head;
		public TextView name;

		public View rootView;
		public QueryModel model;
		QueryModel q;

		public void warp() {
			// The row text is the company name, a colon, then the mail number; a null field prints
			// as "null".
			name.setText(model.com_name + ": "
					+ model.mail_num);
			head.setUrl(model.com_img_url, AppEnv.DEFAULT_HEAD_COMPANY);

			// The listener is replaced on each bind so a reused row opens the model it currently
			// shows, serialized with AppUtils.gson.
			rootView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ReceiptDetailActivity.show(context, AppUtils.gson.toJson(model), true);
				}
			});
		}
	}
}
