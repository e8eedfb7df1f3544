/*
 * Hosts two address lists, senders and receivers, as fragments stacked in one container, and
 * toggles which one is visible. show builds the launch intent, then onCreate reads its from and
 * type extras and initView picks the title and the visible list from them. The fragments are found
 * by the tags "sender" and "receiver" or created on first use, so each list exists at most once.
 * When the add or edit screen returns RESULT_OK, the receiver list is reloaded from the database.
 */
package com.mivabex.tang.ui.address;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mivabex.tang.R;
import com.mivabex.tang.data.AddressModel;
import com.mivabex.tang.db.dao.AddressDaoHelper;
import com.mivabex.tang.ui.BaseFragmentActivity;
import com.mivabex.tang.view.CustomTitleLayout;

import java.util.List;

public class AddressListActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	/**
	 * Request codes for the add and edit screens, matched again in onActivityResult.
	 */
	public static final int REQUEST_CODE_ADD=1;
	public static final int REQUEST_CODE_EDIT=2;
	
	public static final String EXTRA_FROM="from";
	public static final String EXTRA_TYPE="type";

	/**
	 * Values for EXTRA_FROM; FROM_SELECT also hides the bottom bar of whichever list is shown.
	 */
	public static final int FROM_SETTING=1;
	public static final int FROM_SELECT=2;
	
	private int currentTab;
	private int from;
	private int type;//1 发件人，0 收件人
	
	private Button receiverBt;
	
	private AddressListFragment receiverListFragment;
	
	private Button senderBt;
	
	private AddressListFragment senderListFragment;
	
	public static void show(Context context,int from,int type)
	{
		Intent intent = new Intent(context, AddressListActivity.class);
		
		// Starting an activity from a context that is not an Activity, such as the application
		// context, needs the new-task flag.
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		intent.putExtra(EXTRA_FROM,from);
		intent.putExtra(EXTRA_TYPE,type);
		
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addresslist_layout);
		// A recreated activity takes back the lists it had rather than adding new ones.
		senderListFragment=(AddressListFragment)getSupportFragmentManager().findFragmentByTag("sender");
		receiverListFragment=(AddressListFragment)getSupportFragmentManager().findFragmentByTag("receiver");
		parseData();
		initView();
		initData();
	}
	
	private void parseData()
	{
		// A missing extra gives -1, which matches neither FROM_SETTING nor type 0, so the activity
		// falls through to the sender list.
		from=getIntent().getIntExtra(EXTRA_FROM, -1);
		type=getIntent().getIntExtra(EXTRA_TYPE,-1);
	}
	
	private void initView() {
		title=(CustomTitleLayout)findViewById(R.id.title);
		title.setLeftClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		// Tab index 0 is the sender list and 1 the receiver list. FROM_SETTING always opens
		// receivers. Otherwise type 0 opens receivers, and any other type, for example 1 or -1,
		// opens senders.
		if(from==FROM_SETTING)
		{
			title.setMidText("管理收件人");
			setCurrentTabIndex(1);
		}
		else 
		{
			if(type==0)
			{
				title.setMidText("管理收件人");
				setCurrentTabIndex(1);
			}
			else	
			{
				title.setMidText("常用寄件人列表管理");
				setCurrentTabIndex(0);
			}
		}
		
	}

	/**
	 * Creates the wanted list on first use, then shows it and hides the other, each step in its
	 * own committed transaction. Example: from FROM_SELECT with type 1 creates
	 * AddressListFragment(1) tagged "sender", hides its bottom bar, shows it, and hides the
	 * receiver list only if that list exists.
	 */
	private void setCurrentTabIndex(int index)
	{
		setTabIndex(index);
		if(index==0)
		{
			if(senderListFragment==null)
			{
				senderListFragment = new AddressListFragment(1);
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, senderListFragment, "sender").commit();
			}
			if(from==FROM_SELECT)
			{
				// This may run before the fragment has a view; the fragment then keeps a flag and
				// applies it when its view is built.
				senderListFragment.hideBottomLayout();
			}
			getSupportFragmentManager().beginTransaction().show(senderListFragment).commit();
			if(receiverListFragment!=null)
			{
				getSupportFragmentManager().beginTransaction().hide(receiverListFragment).commit();
			}
		}
		else
		{
			if(receiverListFragment==null)
			{
				receiverListFragment = new AddressListFragment(0);
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, receiverListFragment, "receiver").commit();
			}
			if(from==FROM_SELECT)
			{
				receiverListFragment.hideBottomLayout();
			}
			getSupportFragmentManager().beginTransaction().show(receiverListFragment).commit();
			if(senderListFragment!=null)
			{
				getSupportFragmentManager().beginTransaction().hide(senderListFragment).commit();
			}
		}
	}
	private void setTabIndex(int index)
	{
		// Disables the button of the current tab; does nothing while either button is null.
		if(senderBt!=null&&receiverBt!=null)
		{
			if(index==0)
			{
				senderBt.setEnabled(false);
				receiverBt.setEnabled(true);
			}
			else
			{
				senderBt.setEnabled(true);
				receiverBt.setEnabled(false);
			}
		}
	}

	private void initData() {
		
	}


	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes end the same way: all rows with is_sender 0 are read on the calling
		// thread and replace the receiver list's data, and the sender list is left as it is.
		switch (requestCode) {
		case REQUEST_CODE_ADD:
			if(resultCode==RESULT_OK)
			{
				List<AddressModel> list=AddressDaoHelper.getInstance().querryAll(0);
				if(receiverListFragment!=null)
				{
					receiverListFragment.reset(list);
				}
			}
			break;
		case REQUEST_CODE_EDIT:
			if(resultCode==RESULT_OK)
			{
				List<AddressModel> list=AddressDaoHelper.getInstance().querryAll(0);
				if(receiverListFragment!=null)
				{
					receiverListFragment.reset(list);
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
		
	}
}
