package com.mivabex.tang.ui.company;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivabex.tang.R;
import com.mivabex.tang.data.IListLoadListener;
import com.mivabex.tang.data.OrderExpressCompanyManager;
import com.mivabex.tang.data.OrderExpressCompanyModel;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.view.CustomTitleLayout;

import common.utils.AppUtils;

import java.util.List;

/**
 * Picks the express company an order goes to. The list shows what the database holds, then what
 * the server sends. The chosen company goes back as JSON under "express_company".
 */
public class OrderExpressCompanyListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, IListLoadListener<List<OrderExpressCompanyModel>> {

	public static final String EXTRA_EXPRESS_COMPANY = "express_company";

	public static void show(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, OrderExpressCompanyListActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

	private ListView listView;
	private IndexedCompanyAdapter<OrderExpressCompanyModel> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_courier_list_layout);
		initView();
		OrderExpressCompanyManager.getInstance().getListFromLocal(this);
	}

	private void initView() {
		title = (CustomTitleLayout) findViewById(R.id.title);
		title.setLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (ListView) findViewById(R.id.list_view);
		adapter = new IndexedCompanyAdapter<OrderExpressCompanyModel>() {

			@Override
			protected String getName(OrderExpressCompanyModel company) {
				return company.name;
			}

			@Override
			protected String getIndex(OrderExpressCompanyModel company) {
				// The manager hands its list sorted by pinyin, not regrouped by letter, so rows
				// get no letter heads.
				return null;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		OrderExpressCompanyModel model = adapter.getItem(position);
		Intent data = new Intent();
		data.putExtra(EXTRA_EXPRESS_COMPANY, AppUtils.gson.toJson(model));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onLoadFromLocalSuccess(List<OrderExpressCompanyModel> data, boolean hasMore) {
		adapter.setData(data);
		// The server's list follows the stored one; the manager also stores it.
		OrderExpressCompanyManager.getInstance().getListFromServer(this);
	}

	@Override
	public void onLoadFromServerSuccess(List<OrderExpressCompanyModel> data, boolean hasMore) {
		adapter.setData(data);
	}

	@Override
	public void onLoadFromServerFail(String msg) {
	}

	@Override
	public void onLoadMoreFromLocalSuccess(List<OrderExpressCompanyModel> data, boolean hasMore) {
	}

	@Override
	public void onLoadMoreFromServerSuccess(List<OrderExpressCompanyModel> data, boolean hasMore) {
	}

	@Override
	public void onLoadMoreFromServerFail(String msg) {
	}
}
