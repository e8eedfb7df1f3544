/*
 * Hosts two fragments in one container. The location fragment is added on resume, and the company
 * list is added the first time switchFragment is called; after that, hide and show toggle between
 * them. Both fragments are found again by their tags after re-creation. The activity also routes
 * scan results to the binding screen, the waiting-list screen or a tracking query, and tells
 * AppEnv whether the app is active.
 */
package com.mivabex.tang.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.igexin.sdk.PushManager;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.ui.BaseFragment;
import com.mivabex.tang.ui.profile.EditProfilePhoneActivity;
import com.mivabex.tang.ui.query.QueryActivity;
import com.mivabex.tang.ui.receiptlist.WaitingListActivity;
import com.mivabex.tang.view.CustomProgressDialog;

import common.utils.AppUtils;

public class MainActivity extends FragmentActivity implements IFragmentCallback {

	private MainLocationFragment locationFragment;
	private MainCompanyListFragment companyListFragment;
	public static final String ACTION_UPDATE_NOTIFICATION = "action_update_notification";
	public static final String ACTION_STOP_HEAD_ANIMATION = "action_stop_head_animation";

	public static final int REQUEST_CODE_SELECT_ADDRESS = 1;
	public static final int REQUEST_CODE_NEW_ADDRESS = 3;
	public static final int REQUEST_CODE_PICK_CONTACT = 2;

	public static final int REQUEST_CODE_SCAN = 4;
	/**
	 * Same value as REQUEST_CODE_SCAN, so both names select the one scan branch in
	 * onActivityResult.
	 */
	public static final int REQUEST_CODE_SCAN_2 = 4;
	public static final int REQUEST_CODE_SELECT_RECEIVER_ADDRESS = 5;
	public static final int REQUEST_CODE_NEW_RECEIVER_ADDRESS = 6;
	public static final int REQUEST_CODE_NEW_ITEM_INFO = 7;
	public static final int REQUEST_SELECT_COMPANY = 8;
	public static final int REQUEST_SELECT_POI = 9;

	private CustomProgressDialog logoutDialog;

	private String downLoadUrl;

	@Override
	protected void onStop() {
		super.onStop();
		// The app is marked inactive only when AppUtils reports it is no longer in the foreground,
		// not merely because this screen stopped.
		if (!AppUtils.isAppOnForeground()) {
			AppEnv.setActive(false);
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	public static void show(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * A null context is ignored. CLEAR_TOP is added for every context, NEW_TASK only for
	 * non-Activity contexts.
	 */
	public static void showAndClearTop(Context context) {
		if (context == null) {
			return;
		}
		Intent intent = new Intent(context, MainActivity.class);
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_content_layout);
		// A re-created screen takes back the fragments the framework restored.
		locationFragment = (MainLocationFragment) getSupportFragmentManager().findFragmentByTag("location");
		companyListFragment = (MainCompanyListFragment) getSupportFragmentManager().findFragmentByTag("company");
		// The progress dialog is built 20 ms later, so logoutDialog is null until that message has
		// run.
		MainApplication.mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				initView();	
			}
		}, 20);	
		
		// Push is started only for a signed-in account.
		if(AccountManager.getInstance().getAccount() != null){
			PushManager.getInstance().initialize(
					MainApplication.getContext());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEnv.setActive(true);
		// Runs on every resume. initContentView adds the fragment only while the field is null, so
		// it is added once per instance and a restored one is reused.
		initContentView();
	}

	private void initView() {
		logoutDialog = new CustomProgressDialog(this);
		logoutDialog.setMessage("正在注销，请稍后...");
	}

	private void initContentView() {
		if (locationFragment == null) {
			// Built with this activity as its callback. commitAllowingStateLoss lets the add go
			// through even after state has been saved.
			locationFragment = new MainLocationFragment(this);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, locationFragment, "location")
					.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// POI picks are forwarded by hand so that the location fragment sees the result.
		if (requestCode == REQUEST_SELECT_POI && locationFragment != null) {
			locationFragment.onActivityResult(requestCode, resultCode, data);
		}
		if (requestCode == REQUEST_CODE_SCAN || requestCode == REQUEST_CODE_SCAN_2) {
			if (resultCode == RESULT_OK) {
				// When the result is OK, the data intent is expected to be non-null and to carry
				// the scanned text under "message".
				String code = data.getStringExtra("message");
				if (!TextUtils.isEmpty(code)) {
					// Codes with the fixed connect-link prefix need an account. Without one the
					// user is sent to bind a phone; with one, to the waiting list carrying the
					// code. Any other text is queried as a tracking number.
					if(code.startsWith("http://m.scanlink.example/connect")){
						if (AccountManager.getInstance().getAccount() == null) {
							EditProfilePhoneActivity
									.show(this, EditProfilePhoneActivity.FROM_BIND);
						} else {
							WaitingListActivity.show(this, WaitingListActivity.FROM_SCAN, code);
						}
					}else{
						doQuery(code);
					}
				}
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void doQuery(String code) {
		QueryActivity.show(this, code);
	}

	@Override
	public void switchFragment(BaseFragment currentFragment) {
		// Example: from the location view, the first call hides it and adds the company list. A
		// later call from the list hides the list and shows location again, and the next call from
		// location shows the existing list.
		getSupportFragmentManager().beginTransaction().hide(currentFragment)
				.commit();
		if (companyListFragment == null) {
			companyListFragment = new MainCompanyListFragment(this);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, companyListFragment, "company")
					.commitAllowingStateLoss();
		} else {
			if (currentFragment == locationFragment) {
				getSupportFragmentManager().beginTransaction()
						.show(companyListFragment).commit();
			} else {
				getSupportFragmentManager().beginTransaction()
						.show(locationFragment).commit();
			}
		}
	}
}
