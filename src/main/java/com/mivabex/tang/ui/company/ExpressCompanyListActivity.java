package com.mivabex.tang.ui.company;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivabex.tang.R;
import com.mivabex.tang.data.ExpressCompanyManager;
import com.mivabex.tang.data.ExpressCompanyModel;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.SideIndexBar;

import common.utils.AppUtils;

/**
 * Picks an express company for a query: the common ("★") companies first, then all companies by
 * letter, with a letter bar to jump. The chosen company goes back as JSON under "express_company"
 * and becomes the first common company.
 */
public class ExpressCompanyListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	public static final String EXTRA_EXPRESS_COMPANY = "express_company";

	public static void show(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, ExpressCompanyListActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

	private ListView sortListView;
	private SideIndexBar sideBar;
	private TextView dialog;
	private IndexedCompanyAdapter<ExpressCompanyModel> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express_company_list_layout);
		initView();
	}

	private void initView() {
		title = (CustomTitleLayout) findViewById(R.id.title);
		title.setLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar = (SideIndexBar) findViewById(R.id.sidrbar);

		adapter = new IndexedCompanyAdapter<ExpressCompanyModel>() {

			@Override
			protected String getName(ExpressCompanyModel company) {
				return company.getName();
			}

			@Override
			protected String getIndex(ExpressCompanyModel company) {
				return company.getIndex();
			}
		};
		adapter.setData(ExpressCompanyManager.getInstance().getData());
		sortListView.setAdapter(adapter);
		sortListView.setOnItemClickListener(this);

		// getIndexs puts "★" first when common companies exist, in the order of getData's sections.
		sideBar.setTextView(dialog);
		sideBar.initIndex(ExpressCompanyManager.getInstance().getIndexs());
		sideBar.setOnTouchingLetterChangedListener(new SideIndexBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				int position = adapter.getPositionForIndex(s);
				if (position != -1) {
					sortListView.setSelection(position);
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ExpressCompanyModel model = adapter.getItem(position);
		ExpressCompanyManager.getInstance().slecteCompany(model);
		Intent data = new Intent();
		data.putExtra(EXTRA_EXPRESS_COMPANY, AppUtils.gson.toJson(model));
		setResult(RESULT_OK, data);
		finish();
	}
}
