package com.mivabex.tang.ui.receiptlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mivabex.tang.R;
import com.mivabex.tang.ui.BaseFragmentActivity;

/**
 * 运单列表: hosts ReceiptListFragment, which has its own title bar and pager.
 */
public class ReceiptListActivity extends BaseFragmentActivity {

	public static void show(Context context) {
		Intent intent = new Intent(context, ReceiptListActivity.class);
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_only_fragment_no_title_layout);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, new ReceiptListFragment())
				.commitAllowingStateLoss();
	}
}
