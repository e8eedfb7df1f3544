/*
 * Binds AddressModel rows to recycled item views for a ListView. Each row view keeps an
 * AddressItemHolder in its tag. getView reuses that holder, and warp fills it for the position and
 * wires the row's click to the listener given at construction, which can read the holder back from
 * the clicked view's tag.
 */
package com.mivabex.tang.ui.address;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivabex.tang.R;
import com.mivabex.tang.data.AddressModel;

import java.util.ArrayList;
import java.util.List;

public class AddressListAdapter extends BaseAdapter {

	private List<AddressModel> mData;
	private Context context;
	LayoutInflater mLayoutInflater;
	View.OnClickListener listener;

	public AddressListAdapter(Context context,View.OnClickListener listener) {
		super();
		this.context = context;
		mData = new ArrayList<AddressModel>();
		mLayoutInflater = LayoutInflater.from(context);
		this.listener=listener;
	}

	/**
	 * Copies the given rows into the adapter's own list and redraws; a null list throws from
	 * addAll.
	 */
	public void setData(List<AddressModel> data) {
		mData.clear();
		mData.addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow a row when the data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AddressItemHolder holder;
		View view = convertView;
		// Child views are looked up once per row view; a recycled view skips the lookups by
		// reading its holder from the tag.
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.address_item_layout, null);
			holder = new AddressItemHolder();
			holder.address=(TextView) view.findViewById(R.id.sender_info_address);
			holder.phone=(TextView) view.findViewById(R.id.sender_info_phone);
			holder.name=(TextView) view.findViewById(R.id.sender_info_name);
			holder.icon=(ImageView) view.findViewById(R.id.sender_info_icon);
			holder.rootView=view;
			view.setTag(holder);
		} else {
			holder = (AddressItemHolder) view.getTag();
		}
		holder.warp(position);
		view.setId(position);
		return view;
	}

	public class AddressItemHolder {
		public int position;
		public AddressModel model;
		
		public View rootView;
		
		public TextView address;
		
		public TextView phone;
		
		public TextView name;
		
		public ImageView icon;

		/**
		 * Every field, colour and background is set again on each call, because a recycled view
		 * still shows an earlier row. The address line joins the city and the address with no
		 * separator.
		 */
		public void warp(int position) {
			model=mData.get(position);
			name.setText(model.getName());
			phone.setText(model.getPhone());
			address.setText(model.getCity()+model.getAddress());
			
			name.setTextColor(Color.parseColor("#252020"));
			phone.setTextColor(Color.parseColor("#252020"));
			address.setTextColor(Color.parseColor("#252020"));
			rootView.setBackgroundResource(R.drawable.white_item_bg);
			icon.setImageResource(R.drawable.location_icon_gray);

			
			// The click is passed on with rootView, whose tag is this holder, so the listener can
			// get model from it.
			rootView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) {
					listener.onClick(v);
				}
				
			});
		}
	}

}
