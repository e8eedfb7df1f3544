/*
 * Collects a receiver's name, phone, street address and city, saves them as an AddressModel, and
 * opens SendActivity with that model as JSON. The three text fields can be typed in or filled from
 * a picked contact. The city comes back from PickCityActivity through onActivityResult. Each
 * field's MaxLengthTextWatcher is given this activity as its change listener, and onEditChange
 * enables the title's save button only when all five values are non-empty. The first save posts an
 * insert message to DbOpHandlerThread, and later saves post an update for the same model object.
 */
package com.mivabex.tang.ui.send;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivabex.tang.R;
import com.mivabex.tang.data.AddressModel;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.EDIT_LIMIT_TYPE;
import com.mivabex.tang.ui.address.PickCityActivity;
import com.mivabex.tang.view.ClearEditTextView;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MaxLengthTextWatcher;
import com.mivabex.tang.view.OnEditTextChange;

import common.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AddReceiverAddressActivity extends BaseActivity implements
		OnEditTextChange {

	private CustomProgressDialog progress;

	public static void show(Activity context) {

		Intent intent = new Intent(context, AddReceiverAddressActivity.class);
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		context.startActivity(intent);
	}

	/**
	 * Trimmed copies of the three text fields. resetData refreshes them, and they are the values
	 * written into the model.
	 */
	private String name;

	private String phone;

	private String address;

	private ClearEditTextView nameEdit;

	private ClearEditTextView phoneEdit;

	private ClearEditTextView addressEdit;

	/**
	 * Set only from the city picker's result, and both must be non-empty before saving is allowed.
	 */
	private String cityCode;

	private String cityName;

	private View cityPickerLayout;

	private ImageView pickContact;

	private TextView cityInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_receiver_address_layout);
		// Runs after setContentView, because every findViewById inside it needs the inflated
		// layout.
		initView();
	}

	private void initView() {
		initTitle();
		progress = new CustomProgressDialog(this);
		nameEdit = (ClearEditTextView) findViewById(R.id.edit_name);
		phoneEdit = (ClearEditTextView) findViewById(R.id.edit_phone);
		addressEdit = (ClearEditTextView) findViewById(R.id.edit_address);
		cityPickerLayout = findViewById(R.id.city_pick);
		cityInfo = (TextView) findViewById(R.id.info_city);

		pickContact = (ImageView) findViewById(R.id.contact_pick);
		pickContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				// Request code 1 is matched by the first case in onActivityResult. It cannot equal
				// REQUEST_PICK_CITY_CODE, or that switch would not compile.
				startActivityForResult(intent, 1);
			}
		});
		// Each watcher caps its field at the limit from EDIT_LIMIT_TYPE and reports changes to
		// this activity. The phone watcher is the only one without setWordToast.
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.NAME.getLength(), nameEdit,
				EDIT_LIMIT_TYPE.NAME.getToast(), this).setWordToast();
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.PHONE_20.getLength(),
				phoneEdit, EDIT_LIMIT_TYPE.PHONE_20.getToast(), this);
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.ADDRESS.getLength(),
				addressEdit, EDIT_LIMIT_TYPE.ADDRESS.getToast(), this)
				.setWordToast();
		cityPickerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PickCityActivity.show(AddReceiverAddressActivity.this, PickCityActivity.REQUEST_PICK_CITY_CODE);
			}
		});

	}

	private void initTitle() {
		title = (CustomTitleLayout) findViewById(R.id.title);
		// Save starts disabled because every field starts empty, and onEditChange turns it on once
		// all values are present.
		title.setRightButtonEnable(false);
		title.setLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title.setRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// check re-reads the fields itself instead of relying on the button's enabled
				// state.
				if (check()) {
					// model stays null until the first successful save. After that, the same
					// object is edited, so a second tap sends UPDATE_ADDRESS instead of another
					// INSERT_ADDRESS.
					if (model == null) {
						model = new AddressModel(name, phone, address);
						model.setCity(cityName);
						model.setCode(cityCode);
						model.setIs_sender(0);
						DbOpHandlerThread.getInstance().sendMessage(
								DbOpHandlerThread.getInstance().ObtainMessage(
										DbOpType.INSERT_ADDRESS,
										new DbOpParam(null, model)));
					} else {
						model.setName(name);
						model.setPhone(phone);
						model.setAddress(address);
						model.setCity(cityName);
						model.setCode(cityCode);
						model.setIs_sender(0);
						DbOpHandlerThread.getInstance().sendMessage(
								DbOpHandlerThread.getInstance().ObtainMessage(
										DbOpType.UPDATE_ADDRESS,
										new DbOpParam(null, model)));
					}
					// SendActivity receives the model serialized with Gson, right after the
					// database message is queued.
					SendActivity.show(AddReceiverAddressActivity.this,
							AppUtils.gson.toJson(model));
				}
			}
		});

	}

	private boolean check() {
		// This must run first, because name, phone and address are only as current as the last
		// resetData call.
		resetData();
		return !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(name)
				&& !TextUtils.isEmpty(address) && !TextUtils.isEmpty(cityCode)
				&& !TextUtils.isEmpty(cityName);
	}

	private void resetData() {
		name = AppUtils.getEdiTextWithTrim(nameEdit);
		phone = AppUtils.getEdiTextWithTrim(phoneEdit);
		address = AppUtils.getEdiTextWithTrim(addressEdit);

	}

	@Override
	public void onEditChange(EditText view) {
		// The view argument is never read, which lets the city result call this with null.
		resetData();
		if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(name)
				&& !TextUtils.isEmpty(address) && !TextUtils.isEmpty(cityCode)
				&& !TextUtils.isEmpty(cityName)) {
			title.setRightButtonEnable(true);
		} else {
			title.setRightButtonEnable(false);
		}

	}

	/**
	 * onActivityResult()方法中使用ContentResolver来读取联系人的内容，这里需要restult_code和data等参数。 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		switch (reqCode) {

		case (1):

			// contact keeps the display name of the last row read, while list gathers numbers from
			// every row.
			String contact = null;
			List<String> list = new ArrayList<String>();

			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();

				ContentResolver cr = getContentResolver();

				/* 查询联系人的方法 */
				Cursor cursor = cr.query(contactData, null, null, null, null);
				// A null cursor leaves all fields untouched.
				if (cursor != null) {
					while (cursor.moveToNext()) {
						/* 检查联系人的姓名 */
						int nameFieldColumnIndex = cursor
								.getColumnIndex(Phone.DISPLAY_NAME);
						contact = cursor.getString(nameFieldColumnIndex);

						/* 检查联系人的ID号 */
						String ContactId = cursor.getString(cursor
								.getColumnIndex(BaseColumns._ID));

						/*
						 * 查询联系人的电话号码的方法，主要是Phone类 ，需要Id号，Id号已经得到
						 */
						Cursor phoneCursor = cr.query(Phone.CONTENT_URI, null,
								Phone.CONTACT_ID + "=" + ContactId, null, null);

						// Numbers come from the Phone table, filtered by the contact's _ID. Any
						// number that AppUtils.getPhone turns into an empty string is dropped.
						while (phoneCursor.moveToNext()) {
							String PhoneNumber = AppUtils.getPhone(phoneCursor
									.getString(phoneCursor
											.getColumnIndex(Phone.NUMBER)));
							if (!TextUtils.isEmpty(PhoneNumber)) {
								list.add(PhoneNumber);
							}
						}
						phoneCursor.close();

					}
					cursor.close();
					// With two or more numbers, such as a home and a mobile entry, the user picks
					// one from a dialog, and tapping the second item writes phoneList[1] into
					// phoneEdit. With no numbers, the phone field is left as it was.
					if (list.size() >= 2) {
						final String[] phoneList = list.toArray(new String[list
								.size()]);
						new AlertDialog.Builder(this)
								.setItems(
										phoneList,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (!TextUtils
														.isEmpty(phoneList[which])) {
													phoneEdit
															.setText(phoneList[which]);
												} else {
													phoneEdit.requestFocus();
												}

											}

										}).show();
					} else if (list.size() == 1) {
						String PhoneNumber = list.get(0);
						if (!TextUtils.isEmpty(PhoneNumber)) {
							phoneEdit.setText(PhoneNumber);
						} else {
							phoneEdit.requestFocus();
						}
						// Focus jumps to the address only when both the name and the number were
						// found, since those are the fields a contact pick fills.
						if (!TextUtils.isEmpty(PhoneNumber)
								&& !TextUtils.isEmpty(contact)) {
							addressEdit.requestFocus();
						}
					}
					// The name is applied whether or not any number was found.
					if(!TextUtils.isEmpty(contact)){
						nameEdit.setText(contact);
					}else{
						nameEdit.requestFocus();
					}
				}
			}
			break;
		case PickCityActivity.REQUEST_PICK_CITY_CODE:
			if (resultCode == Activity.RESULT_OK) {
				// Both values come from the picker's extras under these keys, and the label shows
				// the same city_name.
				cityCode = (data.getStringExtra("city_code"));
				cityName = (data.getStringExtra("city_name"));
				cityInfo.setText(data.getStringExtra("city_name"));
				cityInfo.setTextColor(getResources().getColor(
						R.color.edit_text));
				// Picking a city changes no EditText, so no watcher fires, and onEditChange is
				// called by hand to re-evaluate the save button.
				onEditChange(null);
			}

			break;
		default:
			break;
		}

	}

	/**
	 * Holds the saved receiver after the first save, and is null before it.
	 */
	AddressModel model;
}
