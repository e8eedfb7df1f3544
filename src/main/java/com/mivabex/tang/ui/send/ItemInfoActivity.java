/*
 * Edits one goods entry (name, quantity and remark) and returns it as JSON to the caller. show
 * optionally passes an existing GoodsModel as JSON, which parseData decodes before initView so the
 * fields can be prefilled. Edits in the name and remark fields call onEditChange, which enables
 * saving only while the name is non-empty. The plus and minus icons step the quantity, kept as
 * text in a label, between 1 and 99, and doSave returns a newly built model under the "item" extra
 * with RESULT_OK.
 */
package com.mivabex.tang.ui.send;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivabex.tang.R;
import com.mivabex.tang.data.GoodsModel;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.EDIT_LIMIT_TYPE;
import com.mivabex.tang.view.ClearEditTextView;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MaxLengthTextWatcher;
import com.mivabex.tang.view.OnEditTextChange;

import common.utils.AppUtils;
import common.utils.ToastUtil;

/***
 * 物品详情
 */
public class ItemInfoActivity extends BaseActivity implements TextView.OnEditorActionListener, OnEditTextChange, View.OnClickListener{
	private static final String EXTRA_GOOD = "good";
	private ClearEditTextView itemInfo;
	private ImageView itemCountSubtract;
	private TextView itemCount;
	private ImageView itemCountAdd;
	private TextView markInfo;
	private ClearEditTextView itemMark;
	
	/**
	 * Stays null when no goods JSON was passed; the screen then starts empty with saving disabled.
	 */
	private GoodsModel model = null;

	public static void show(Activity context, int requestCode, String good_info) {
		Intent intent = new Intent(context, ItemInfoActivity.class);
		if(!(context instanceof Activity)){
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// An empty string is not put in the extra, so parseData leaves model null.
		if(!TextUtils.isEmpty(good_info))
			intent.putExtra(EXTRA_GOOD, good_info);
		context.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_info_layout);
		
		parseData();
		initView();
	}
	
	private void parseData() {
		String goodString = getIntent().getStringExtra(EXTRA_GOOD);
		if(!TextUtils.isEmpty(goodString))
			model = AppUtils.gson.fromJson(goodString, GoodsModel.class);
	}
	
	private void initView() {
		title = (CustomTitleLayout) findViewById(R.id.title);
		title.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		itemInfo = (ClearEditTextView) findViewById(R.id.item_info);
		itemCountSubtract = (ImageView) findViewById(R.id.item_count_subtract);
		itemCount = (TextView) findViewById(R.id.item_count);
		itemCountAdd = (ImageView) findViewById(R.id.item_count_add);
		// markInfo is looked up by the same id as itemMark, so setting its text prefills the
		// remark edit.
		markInfo = (TextView) findViewById(R.id.item_mark);
		itemMark = (ClearEditTextView) findViewById(R.id.item_mark);
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.ITEM.getLength(), itemInfo, EDIT_LIMIT_TYPE.ITEM.getToast(), this).setWordToast();
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.MARK.getLength(), itemMark, EDIT_LIMIT_TYPE.MARK.getToast(), this).setWordToast();
		itemCountSubtract.setOnClickListener(this);
		itemCountAdd.setOnClickListener(this);
		title.setRightButtonEnable(false);
		title.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSave();
			}
		});
		
		if(model != null) {
			itemCount.setText(""+model.getNumber());
			// An existing count of 99 or more starts with the plus icon disabled.
			itemCountAdd.setEnabled(model.getNumber() < 99);
			markInfo.setText(model.mark);
			itemInfo.setText(model.getName());
			title.setRightButtonEnable(true);
			itemInfo.requestFocus();
			// Focus and the cursor go to the end of the prefilled name so it can be edited at
			// once.
			AppUtils.setEditLastPosition(itemInfo);
		}
	}

	/**
	 * 编辑内容变化
	 */
	@Override
	public void onEditChange(EditText view) {
		if(AppUtils.isEditTextNotNull(itemInfo)) {
			title.setRightButtonEnable(true);
		}else {
			title.setRightButtonEnable(false);
		}
	}
	
	private void doSave() {
		// The label is the only place the quantity is kept, so it is parsed back here; a new model
		// is built rather than changing the passed one.
		int count = Integer.parseInt(itemCount.getText().toString());
		String mark = AppUtils.getEdiTextWithTrim(itemMark);
		String name = AppUtils.getEdiTextWithTrim(itemInfo);
		GoodsModel model = new GoodsModel(name, 0, count);
		model.mark = mark;
		Intent data = new Intent();
		data.putExtra("item", AppUtils.gson.toJson(model));
		this.setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves the editor action to the default handling.
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_count_subtract:
			int countSub = Integer.parseInt(itemCount.getText().toString());
			// The count never drops below 1: at 2 it becomes 1, and at 1 it stays unchanged.
			if(countSub > 1) {
				itemCount.setText(""+(--countSub));
			}
			if(countSub < 99) {
				itemCountAdd.setEnabled(true);
			}else {
				itemCountAdd.setEnabled(false);
			}
			break;
		case R.id.item_count_add:
			int countAdd = Integer.parseInt(itemCount.getText().toString());
			// Each tap adds one: at 98 it becomes 99, which shows the limit toast and disables the
			// plus icon.
			itemCount.setText(""+(++countAdd));
			if(countAdd == 1) {
				// The minus icon is re-enabled whenever the count is above 1.
				itemCountSubtract.setEnabled(false);
			}else {
				itemCountSubtract.setEnabled(true);
			}
			if(countAdd < 99) {
				itemCountAdd.setEnabled(true);
			}else {
				ToastUtil.showToast("请注意，数量最多为99件", Toast.LENGTH_SHORT);
				itemCountAdd.setEnabled(false);
			}
			break;
		}
	}
	
}
