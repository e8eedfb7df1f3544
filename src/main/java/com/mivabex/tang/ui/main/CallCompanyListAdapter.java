package com.mivabex.tang.ui.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.ExpressCompanyModel;

import java.util.List;

/**
 * Company hotline rows: name and phone. Tapping a row opens the dialer with the company's number.
 */
public class CallCompanyListAdapter extends BaseAdapter {

	private Context context;
	private List<ExpressCompanyModel> mData;

	public CallCompanyListAdapter(Context context, List<ExpressCompanyModel> data) {
		this.context = context;
		this.mData = data;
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
		ViewHolder holder;
		if (convertView == null) {
			v = MainApplication.mLayoutInflater.inflate(
					R.layout.call_express_company_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.title);
			holder.phone = (TextView) v.findViewById(R.id.phone);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		final ExpressCompanyModel model = mData.get(position);
		holder.name.setText(model.getName());
		holder.phone.setText(model.getPhone());
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + model.getPhone()));
				context.startActivity(intent);
			}
		});
		return v;
	}

	static class ViewHolder {
		TextView name;
		TextView phone;
	}
}
