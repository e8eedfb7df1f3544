/*
 * Hosts the tracking-number search: a ClearEditTextView placed in the title bar drives two
 * fragments that share one container. QueryHistoryFragment is shown while the box is empty, and
 * QueryFragment once it holds text. A code passed in the start intent or returned by the scanner
 * is written into the box and pushed to QueryFragment through reset. onActivityResult sends
 * 4-character scan results to WaitingListActivity, or to the phone login when no account exists,
 * and forwards company-selection results to QueryFragment with the current search text attached.
 */
package com.mivabex.tang.ui.query;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.report.ReportCode;
import com.mivabex.tang.report.ReportManager;
import com.mivabex.tang.ui.BaseFragmentActivity;
import com.mivabex.tang.ui.EDIT_LIMIT_TYPE;
import com.mivabex.tang.ui.main.MainActivity;
import com.mivabex.tang.ui.profile.EditProfilePhoneActivity;
import com.mivabex.tang.ui.receiptlist.WaitingListActivity;
import com.mivabex.tang.view.ClearEditTextView;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MaxLengthTextWatcher;
import com.mivabex.tang.view.OnEditTextChange;
import com.zxing.activity.CaptureActivity;

import common.utils.AppUtils;

/**
 * 全局搜索页面
 * 
 * 
 * 
 */
public class QueryActivity extends BaseFragmentActivity implements
		TextView.OnEditorActionListener, OnEditTextChange {

	/**
	 * Extra key for the start-up search code. show only adds it when the code is non-empty, so
	 * otherwise parseData gets null.
	 */
	public static final String EXTRA_SCAN_CODE = "code";

	ClearEditTextView searchView;

	QueryHistoryFragment queryHistoryFragment;
	QueryFragment queryFragment;

	/**
	 * 查询快递单号
	 * 
	 * @param context
	 */
	public static void show(Context context, String code) {
		Intent intent = new Intent(context, QueryActivity.class);
		if (!TextUtils.isEmpty(code)) {
			intent.putExtra(EXTRA_SCAN_CODE, code);
		}
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Set by parseData before initView runs; initView uses it to choose which fragment starts
	 * visible.
	 */
	String searchCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_only_fragment_layout);
		parseData();
		initView();
	}

	private void parseData() {
		searchCode = getIntent().getStringExtra(EXTRA_SCAN_CODE);
	}

	private void initView() {
		initTitle();
		// Both fragments go into the same container and one is hidden afterwards. A re-created
		// screen takes back the fragments the framework restored, and the null checks keep a
		// second pair from being added.
		queryHistoryFragment = (QueryHistoryFragment) getSupportFragmentManager().findFragmentByTag("history");
		queryFragment = (QueryFragment) getSupportFragmentManager().findFragmentByTag("query");
		if (queryHistoryFragment == null) {
			queryHistoryFragment = new QueryHistoryFragment();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.fragment_container, queryHistoryFragment, "history")
					.commitAllowingStateLoss();
		}
		if (queryFragment == null) {
			queryFragment = new QueryFragment();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.fragment_container, queryFragment, "query")
					.commitAllowingStateLoss();
		}
		if (TextUtils.isEmpty(searchCode)) {
			showHistoryFragment();
		} else {
			// The code is put into the box with the cursor moved to its end so the user can keep
			// typing after it. The Spannable check guards text types that have no selection.
			searchView.setText(searchCode);
			CharSequence text = searchView.getText();
			if (!TextUtils.isEmpty(text) && text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
			// These arguments are set after the add transactions are committed. Commits run later
			// on the main thread, so QueryFragment.onCreate still finds "search" here and fills
			// its list when its view is first created. A restored fragment keeps its own.
			Bundle args = new Bundle();
			args.putString("search", searchCode);
			if (queryFragment.getArguments() == null) {
				queryFragment.setArguments(args);
			}
			showQueryFragment();
		}

	}

	private void initTitle() {
		title = (CustomTitleLayout) findViewById(R.id.title);
		title.setRightButton(getResources().getDrawable(R.drawable.title_scan_bg), "");
		title.getMidLayout().removeAllViews();
		searchView = new ClearEditTextView(this);
		searchView.setBackgroundResource(R.drawable.title_search_bg);
		searchView.setHint("请输入快递单号");
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				AppUtils.dip2px(33));
		searchView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		searchView.setTextColor(Color.parseColor("#fe4d7d"));
		searchView.setTextSize(16);
		searchView.setCursorVisible(true);
		searchView.setSingleLine(true);
		searchView.setOnEditorActionListener(this);
		searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// setInputType makes the box a plain text field, and setRawInputType then asks for a
		// numeric keyboard without replacing the text key listener set by the line before.
		searchView.setInputType(InputType.TYPE_CLASS_TEXT);
		searchView.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		// The watcher is given the MAIL_NUM length limit, that type's toast text and this activity
		// as its OnEditTextChange listener.
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.MAIL_NUM.getLength(),
				searchView, EDIT_LIMIT_TYPE.MAIL_NUM.getToast(), this);
		param.gravity = Gravity.CENTER;
		param.leftMargin = AppUtils.dip2px(56);
		param.rightMargin = AppUtils.dip2px(56);
		title.getMidLayout().addView(searchView, param);
		title.setLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.hideSoftInput(searchView);
				finish();
			}
		});
		title.setRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The scan comes back under REQUEST_CODE_SCAN, which onActivityResult both handles
				// and reports.
				CaptureActivity.show(QueryActivity.this,
						MainActivity.REQUEST_CODE_SCAN, 1);
			}
		});
		// The keyboard is requested 100 ms later through the application handler, after onCreate
		// has returned and the box is in the layout.
		MainApplication.mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				AppUtils.showSoftInput(searchView);
			}
		}, 100);
	}

	private void showHistoryFragment() {
		// Each transaction is committed only when the state differs. isVisible is false for a
		// fragment whose add has not run yet, so the first call after initView always queues the
		// show.
		if (queryFragment != null && !queryFragment.isHidden()) {
			getSupportFragmentManager().beginTransaction()
					.hide(queryFragment).commitAllowingStateLoss();
		}
		if (!queryHistoryFragment.isVisible()) {
			getSupportFragmentManager().beginTransaction()
					.show(queryHistoryFragment).commitAllowingStateLoss();
		}
	}

	private void showQueryFragment() {
		if (queryHistoryFragment != null && !queryHistoryFragment.isHidden()) {
			getSupportFragmentManager().beginTransaction()
					.hide(queryHistoryFragment).commitAllowingStateLoss();
		}
		if (!queryFragment.isVisible()) {
			getSupportFragmentManager().beginTransaction()
					.show(queryFragment).commitAllowingStateLoss();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves the Done action to the default handling; nothing here starts a
		// search from that key.
		return false;
	}

	@Override
	public void onEditChange(EditText view) {
		// An empty value switches back to history; any other value shows QueryFragment and
		// rebuilds its list for that text.
		String search = AppUtils.getEdiTextWithTrim(view);
		if (TextUtils.isEmpty(search)) {
			showHistoryFragment();
		} else {
			showQueryFragment();
			if (queryFragment != null) {
				queryFragment.reset(search);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// QueryFragment reads the number from the result intent's "search" extra, so the box's
		// current text is added to data before forwarding.
		if (requestCode == MainActivity.REQUEST_SELECT_COMPANY
				&& resultCode == RESULT_OK) {
			if (queryFragment != null) {
				data.putExtra("search", AppUtils.getEdiTextWithTrim(searchView));
				queryFragment.onActivityResult(requestCode, resultCode, data);
			}
		} else if (requestCode == MainActivity.REQUEST_CODE_SCAN
				|| requestCode == MainActivity.REQUEST_CODE_SCAN_2) {
			if (resultCode == RESULT_OK) {
				String code = data
						.getStringExtra("message");
				if (!TextUtils.isEmpty(code)) {
					// A 4-character scan is not treated as a tracking number. Logged-in users go
					// to WaitingListActivity with it, and others go to the phone login first.
					if (code.length() == 4) {
						if (AccountManager.getInstance().getAccount() == null) {
							EditProfilePhoneActivity.show(this, EditProfilePhoneActivity.FROM_BIND);
						} else {
							WaitingListActivity.show(this, WaitingListActivity.FROM_SCAN, code);
						}
					} else {
						searchView.setText(code);
						CharSequence text = searchView.getText();
						if (!TextUtils.isEmpty(text) && text instanceof Spannable) {
							Spannable spanText = (Spannable) text;
							Selection.setSelection(spanText, text.length());
						}
						if (queryFragment != null) {
							queryFragment.reset(code);
						}
					}
				}
			}
			// REQUEST_CODE_SCAN is reported whatever the result code, including a cancelled scan;
			// REQUEST_CODE_SCAN_2 is not reported.
			if (requestCode == MainActivity.REQUEST_CODE_SCAN) {
				ReportManager.getInstance().addBehavior(ReportCode.QUERY_QUERY_ACTIVITY);
			}
		}
	}

}
