/*
 * Hosts one WAITING-type ReceiptListScreen in a frame and passes it an optional code from the
 * launch intent. It keeps the screen in sync through broadcasts: insert and delete actions carry
 * an "id" extra for updateInsert and updateDelete, while "update_receipt_waiting_list" reloads
 * from local. The screen is also registered with UnreadMessageManager between onCreate and
 * onDestroy.
 */
package com.mivabex.tang.ui.receiptlist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.mivabex.tang.R;
import com.mivabex.tang.data.RECEIPT_TYPE;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.chat.UnreadMessageManager;
import com.mivabex.tang.view.CustomTitleLayout;

/**
 * 待运单
 *
 */
public class WaitingListActivity extends BaseActivity {
	
	public static final String EXTRA_FROM = "from";
	public static final String EXTRA_CODE = "code";
	
	public static final int FROM_SCAN = 1;
	public static final int FROM_MAIN = 2;
	
	private int from;
	private FrameLayout containerLayout;
	ReceiptListScreen screen;
	private String code;
	
	public static void show(Context context, int from) {
		Intent intent = new Intent(context, WaitingListActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context such as the application.
        if (!(context instanceof Activity))
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_FROM, from);
        context.startActivity(intent);
	}
	public static void show(Context context, int from, String code) {
		Intent intent = new Intent(context, WaitingListActivity.class);
        if (!(context instanceof Activity))
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_FROM, from);
        intent.putExtra(EXTRA_CODE, code);
        context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waiting_list_layout);
		// Defaults to -1 when no origin was passed; code stays null without EXTRA_CODE.
		from = getIntent().getIntExtra(EXTRA_FROM, -1);
		code = getIntent().getStringExtra(EXTRA_CODE);
		// The view is built first so that screen is non-null before the receiver and
		// UnreadMessageManager can use it.
		initView();
		IntentFilter filter =  new IntentFilter("action_insert");
		filter.addAction("action_delete");
		filter.addAction("update_receipt_waiting_list");
		registerReceiver(receiver, filter);
		
		UnreadMessageManager.getInstance().registerCallback(screen);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes both registrations from onCreate with the same receiver and screen.
		unregisterReceiver(receiver);
		UnreadMessageManager.getInstance().unRegisterCallback(screen);
	}
	
	private void initView() {
		initTitle();
		containerLayout = (FrameLayout) findViewById(R.id.container);
		
		screen = new ReceiptListScreen(this, RECEIPT_TYPE.WAITING);
		// The code reaches the adapter before warp starts the first loads.
		screen.setCode(code);
		containerLayout.addView(screen.getScreenView());
		screen.warp();
	}
	
	private void initTitle() {
		title = (CustomTitleLayout) findViewById(R.id.title);
		// The title text changes only when a code was passed in.
		if (!TextUtils.isEmpty(code))
			title.setMidText("打印运单");
		title.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 when the broadcast carries no id.
			int id = intent.getIntExtra("id", -1);
			if(intent.getAction().equals("action_insert")){
				if(screen != null){
					screen.updateInsert(id);
				}
			}else if(intent.getAction().equals("action_delete")){
				if(screen != null){
					screen.updateDelete(id);
				}
			}else if(intent.getAction().equals("update_receipt_waiting_list")){
				if(screen != null){
					screen.refresh();
				}
			}
		}
	};
	
}
