package com.mivabex.tang.ui.company;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Company rows of the two company pickers: the name, headed by its index letter at the first row
 * of each index. Subclasses say where a company keeps its name and index; a null index shows no
 * letter.
 */
abstract class IndexedCompanyAdapter<T> extends BaseAdapter {

	private List<T> mData = new ArrayList<T>();

	protected abstract String getName(T company);

	protected abstract String getIndex(T company);

	/**
	 * null is ignored. Any other list replaces all rows with a copy, since the managers refill
	 * their own lists on each load.
	 */
	public void setData(List<T> data) {
		if (data != null) {
			mData.clear();
			mData.addAll(data);
			notifyDataSetChanged();
		}
	}

	/**
	 * The first row with this index, or -1 when no row has it.
	 */
	public int getPositionForIndex(String index) {
		for (int i = 0; i < mData.size(); i++) {
			if (index.equals(getIndex(mData.get(i)))) {
				return i;
			}
		}
		return -1;
	}

	public int getCount() {
		return mData.size();
	}

	public T getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder holder;
		if (convertView == null) {
			v = MainApplication.mLayoutInflater.inflate(
					R.layout.express_company_item, parent, false);
			holder = new ViewHolder();
			holder.catalog = (TextView) v.findViewById(R.id.catalog);
			holder.name = (TextView) v.findViewById(R.id.title);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		T company = mData.get(position);
		String index = getIndex(company);
		// The letter heads only the first row of its index.
		if (index != null && (position == 0
				|| !index.equals(getIndex(mData.get(position - 1))))) {
			holder.catalog.setVisibility(View.VISIBLE);
			holder.catalog.setText(index);
		} else {
			holder.catalog.setVisibility(View.GONE);
		}
		holder.name.setText(getName(company));
		return v;
	}

	static class ViewHolder {
		TextView catalog;
		TextView name;
	}
}
