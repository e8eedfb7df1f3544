/*
 * Shows a fixed list of seven courier entries in a ListView through CallCompanyListAdapter. Each
 * entry is built from a name, a short code and a number. The list is filled in onViewCreated
 * before the adapter is created. The title's right button asks the host activity to switch to the
 * other main fragment, and the left button closes the activity.
 */
package com.mivabex.tang.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.ExpressCompanyModel;
import com.mivabex.tang.ui.BaseFragment;
import com.mivabex.tang.view.CustomTitleLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 快递公司列表界面
 *
 */
public class MainCompanyListFragment extends BaseFragment{
	
	private CustomTitleLayout title;
	private ListView sortListView;
	private CallCompanyListAdapter adapter;
	/**
	 * Set only by the one-argument constructor. The title button casts getActivity() instead, so
	 * switching still works after re-creation.
	 */
	IFragmentCallback callBack;
	private View mRootView;
	private List<ExpressCompanyModel> SourceDateList= new ArrayList<ExpressCompanyModel>();
	
	/**
	 * Needed by the framework to re-create the fragment from saved state; callBack stays null in
	 * that case.
	 */
	public MainCompanyListFragment(){
		
	}
	
	public MainCompanyListFragment(IFragmentCallback callBack){
		this.callBack = callBack;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Data is loaded first, so the adapter built in initView sees the full list.
		initData();
		initView();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_company_list_layout, container, false);
		return mRootView;
	}

	private void initView(){
		title = (CustomTitleLayout) mRootView.findViewById(R.id.title);
		title.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		// The cast requires the host activity to implement IFragmentCallback, as MainActivity
		// does.
		title.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IFragmentCallback) getActivity()).switchFragment(MainCompanyListFragment.this);
			}
		});
		
		sortListView = (ListView) mRootView.findViewById(R.id.list_view);
		// Tapping a row does nothing here.
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
			
		});
		sortListView.setDivider(MainApplication.getContext().getResources()
				.getDrawable(R.drawable.list_divider_bg));
		// A one-pixel divider drawn with the list_divider_bg drawable.
		sortListView.setDividerHeight(1);
		adapter = new CallCompanyListAdapter(getActivity(), SourceDateList);
		sortListView.setAdapter(adapter);
	}
	
	private void initData(){		
		// Cleared first so that a re-created view does not append the seven entries twice.
		SourceDateList.clear();
		SourceDateList.add(new ExpressCompanyModel("顺丰速运", "sf", "95338"));
		SourceDateList.add(new ExpressCompanyModel("申通快递", "sto", "95543"));
		SourceDateList.add(new ExpressCompanyModel("中通快递", "zto", "4008270270"));
		SourceDateList.add(new ExpressCompanyModel("圆通速递", "yto", "95554"));
		SourceDateList.add(new ExpressCompanyModel("韵达快递", "yunda", "4008216789"));
		SourceDateList.add(new ExpressCompanyModel("宅急送", "zjs", "4006789000"));
		SourceDateList.add(new ExpressCompanyModel("EMS", "ems", "11183"));
	}
}
