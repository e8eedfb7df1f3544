package com.mivabex.tang.ui.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.PoiModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Place rows: title and address. Each row's tag is its PoiViewHolder, whose model the fragments
 * read on a tap.
 */
public class PoiAdapter extends BaseAdapter {

	private List<PoiModel> mData = new ArrayList<PoiModel>();

	public PoiAdapter() {
	}

	/**
	 * null is ignored. Any other list replaces all rows with a copy, because PoiSelectFragment
	 * clears the list it passed in when a new search starts.
	 */
	public void setDatas(List<PoiModel> data) {
		if (data != null) {
			mData.clear();
			mData.addAll(data);
			notifyDataSetChanged();
		}
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		PoiViewHolder holder;
		if (convertView == null) {
			v = MainApplication.mLayoutInflater.inflate(
					R.layout.poi_item_layout, parent, false);
			holder = new PoiViewHolder();
			holder.title = (TextView) v.findViewById(R.id.title);
			holder.address = (TextView) v.findViewById(R.id.address);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (PoiViewHolder) convertView.getTag();
		}
		holder.model = mData.get(position);
		holder.title.setText(holder.model.title);
		holder.address.setText(holder.model.address);
		return v;
	}

	public static class PoiViewHolder {
		public TextView title;
		public TextView address;
		public PoiModel model;
	}
}
