/*
 * Hosts a single SendFragment and passes chosen activity results on to it. show stores the poi
 * string, which onResume copies into the fragment's arguments the first time the fragment is
 * added. While the fragment's isSending or isPrinting flag is set, the back key is ignored.
 */
package com.mivabex.tang.ui.send;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mivabex.tang.R;
import com.mivabex.tang.ui.BaseFragmentActivity;

import common.utils.DebugLog;

public class SendActivity extends BaseFragmentActivity {
	/**
	 * Used both as the intent extra key and as the fragment argument key.
	 */
	public static final String EXTRA_POI = "poi";
	
	public static void show(Context context, String poi) {
		Intent intent = new Intent(context, SendActivity.class);
		if(!(context instanceof Activity)){
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra(EXTRA_POI, poi);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_only_fragment_no_title_layout);
		// A recreated activity keeps its restored form, so onResume adds no second one.
		sendFragment = (SendFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}
	
	SendFragment sendFragment;
	
	@Override
	protected void onResume() {
		super.onResume();
		// The fragment is created only when none was restored, so repeated resumes do not stack
		// copies.
		if(sendFragment == null) {
			sendFragment = new SendFragment();
			Bundle args = new Bundle();
			args.putString(EXTRA_POI, getIntent().getStringExtra(EXTRA_POI));
			sendFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, sendFragment).commit();
			getSupportFragmentManager().beginTransaction().show(sendFragment).commit();
		}
	}
	
	public static final int REQUEST_SELECT_COMPANY = 99;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only these request codes are forwarded to the fragment; results for any other code are
		// dropped.
		if(requestCode == 3
				|| requestCode == 2
				|| requestCode == 1
				|| requestCode == 6
				|| requestCode == 5
				|| requestCode == 7
				|| requestCode == 1
				|| requestCode == REQUEST_SELECT_COMPANY
				) {
			if(sendFragment != null)
			sendFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {
		DebugLog.v("back", "==============");
		// Back is swallowed while the fragment is sending or printing, so the screen cannot close
		// mid-operation.
		if(sendFragment.isSending || sendFragment.isPrinting) {
		}else {
			super.onBackPressed();
		}
	}
}
