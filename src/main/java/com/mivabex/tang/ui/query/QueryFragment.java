/*
 * Lists the express companies that ExpressRule maps a tracking number to, and opens
 * ReceiptDetailActivity for the one the user picks. The number arrives through the "search"
 * argument at creation, or later through reset from QueryActivity, and each non-empty value
 * rebuilds the adapter's list. A "select company" link starts ExpressCompanyListActivity on the
 * host activity, whose result QueryActivity forwards here with the number added. Item clicks and
 * company picks log report codes through ReportManager.
 */
package com.mivabex.tang.ui.query;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.ExpressCompanyManager;
import com.mivabex.tang.data.ExpressCompanyModel;
import com.mivabex.tang.data.QueryModel;
import com.mivabex.tang.report.ReportCode;
import com.mivabex.tang.report.ReportManager;
import com.mivabex.tang.ui.BaseFragment;
import com.mivabex.tang.ui.company.ExpressCompanyListActivity;
import com.mivabex.tang.ui.main.MainActivity;
import com.mivabex.tang.ui.receiptdetail.ReceiptDetailActivity;
import com.mivabex.tang.view.CustomTitleLayout;

import common.utils.AppUtils;
import common.utils.DebugLog;
import common.utils.ExpressRule;

import java.util.ArrayList;
import java.util.List;

public class QueryFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	CustomTitleLayout title;
	ListView listView;
	QueryListAdapter mAdapter;
	View mRootView;
	View queryResultView;

	TextView selectCompany;

	/**
	 * Number from the creation argument; initView fills the list from it when the view is first
	 * built.
	 */
	private String search = "";
	/**
	 * Last number used to fill the list. It is set in onCreate and by each non-empty reset,
	 * cleared by an empty one, and compared with a clicked row's number to choose the scan or
	 * input report code.
	 */
	private String scanSearch = "";

	/**
	 * The activity argument is not kept, and both constructors leave the fields at their defaults.
	 * Only the no-argument one can be used when the framework re-creates the fragment.
	 */
	public QueryFragment(Activity context) {
		super();
	}

	public QueryFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are optional; without them search stays empty and the list stays blank until
		// reset is called.
		if (getArguments() != null) {
			search = getArguments().getString("search");
			scanSearch = search;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_query_layout, container, false);
		initView();
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void initView() {
		title = (CustomTitleLayout) mRootView.findViewById(R.id.title);
		listView = (ListView) mRootView.findViewById(R.id.list_view);
		listView.setOnItemClickListener(this);
		queryResultView = mRootView.findViewById(R.id.query_result_layout);
		selectCompany = (TextView) mRootView.findViewById(R.id.select_company);
		mAdapter = new QueryListAdapter(getActivity());
		listView.setDivider(MainApplication.getContext().getResources()
				.getDrawable(R.drawable.list_divider_bg));
		listView.setDividerHeight(1);
		listView.setAdapter(mAdapter);
		queryResultView.setVisibility(View.VISIBLE);
		// The list can only be filled once mAdapter exists. A reset before onCreateView builds the
		// rows but drops them because mAdapter is still null, and only scanSearch keeps the
		// number.
		if (!TextUtils.isEmpty(search)) {
			reset(search);
		}
		selectCompany.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ExpressCompanyListActivity.show(getActivity(),
						MainActivity.REQUEST_SELECT_COMPANY);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case MainActivity.REQUEST_SELECT_COMPANY:
			if (resultCode == Activity.RESULT_OK) {
				String company = data.getStringExtra("express_company");
				String search = data.getStringExtra("search");
				ExpressCompanyModel companyModel = AppUtils.gson.fromJson(
						company, ExpressCompanyModel.class);
				// Both a parsed company and a non-empty number are needed. Gson returns null for a
				// null string, so a missing "express_company" extra stops here.
				if (companyModel != null && !TextUtils.isEmpty(search)) {
					QueryModel queryModel = new QueryModel();
					queryModel.mail_num = search;
					queryModel.com_code = companyModel.getCode();
					queryModel.com_name = companyModel.getName();
					ReceiptDetailActivity.show(getActivity(),
							AppUtils.gson.toJson(queryModel), true);
					ReportManager.getInstance().addBehavior(ReportCode.QUERY_SELECT_EXPRESS);
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void filterAdapterData(final String mail_num) {
		DebugLog.v("mail", "============mail_num:" + mail_num);
		List<QueryModel> allData = new ArrayList<QueryModel>();
		// 对应多个快递公司时
		String[] companyCodes = ExpressRule.getExpressCompany(mail_num);

		// Codes unknown to ExpressCompanyManager are skipped. If the rule returns two codes and
		// only one is known, the list gets one row. A null or empty array gives an empty list,
		// which still replaces the old rows.
		if (companyCodes != null && companyCodes.length >= 1) {
			for (int i = 0, size = companyCodes.length; i < size; i++) {
				ExpressCompanyModel model = ExpressCompanyManager
						.getInstance().getExpressModel(companyCodes[i]);
				if (model != null) {
					QueryModel queryModle = new QueryModel();
					queryModle.mail_num = mail_num;
					queryModle.com_code = model.getCode();
					queryModle.com_name = model.getName();
					allData.add(queryModle);
				}
			}
		}
		if (mAdapter != null) {
			mAdapter.setData(allData);
		}
	}

	public void reset(String search) {
		// An empty search only clears scanSearch and leaves the current rows in place.
		if (TextUtils.isEmpty(search)) {
			scanSearch = "";
		} else {
			filterAdapterData(search);
			scanSearch = search;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only rows tagged with a QueryItemViewHolder open details; the holder's model carries the
		// number and the company.
		if (view.getTag() != null && view.getTag() instanceof QueryListAdapter.QueryItemViewHolder) {
			QueryListAdapter.QueryItemViewHolder holder = (QueryListAdapter.QueryItemViewHolder) view.getTag();
			ExpressCompanyModel model = new ExpressCompanyModel();
			// A model with only its code set is passed to slecteCompany, which records that
			// company as chosen before the detail screen opens.
			model.setCode(holder.model.com_code);
			ExpressCompanyManager.getInstance().slecteCompany(model);
			ReceiptDetailActivity
			.show(getActivity(), AppUtils.gson.toJson(holder.model), true);
			// The scan report code is used when the clicked number equals the last number given to
			// reset or the creation argument; any other row logs the input code.
			if (!TextUtils.isEmpty(scanSearch)
					&& scanSearch.equals(holder.model.mail_num)) {
				ReportManager.getInstance().addBehavior(ReportCode.QUERY_SCAN);
			} else {
				ReportManager.getInstance().addBehavior(ReportCode.QUERY_INPUT);
			}
			ReportManager.getInstance().addBehavior(ReportCode.QUERY_USE_MAPPING);
		}
	}
}
