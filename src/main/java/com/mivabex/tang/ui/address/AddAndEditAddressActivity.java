/*
 * Shows a form for creating or editing a receiver or sender address and saves it. The static
 * launchers put the operation, source, type and optionally an id or a JSON address into the
 * Intent. onCreate reads these in parseIntent before initView, which uses them to set hints,
 * titles and button handlers. The form state lives in newModel: resetNewModel copies the trimmed
 * text fields into it, and the city and contact pickers report back through onActivityResult.
 * Sender addresses go to the server through Volley requests and touch the local table only after a
 * non-null response, while receiver addresses are written locally at once; each successful path
 * sets RESULT_OK and finishes.
 */
package com.mivabex.tang.ui.address;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AddressModel;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;
import com.mivabex.tang.db.dao.AddressDaoHelper;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.AddAddressRequest;
import com.mivabex.tang.net.api.AddAddressResponse;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.DeleteAddressRequest;
import com.mivabex.tang.net.api.ResultResponse;
import com.mivabex.tang.net.api.UpdateAddressRequest;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.EDIT_LIMIT_TYPE;
import com.mivabex.tang.ui.send.SendActivity;
import com.mivabex.tang.view.ClearEditTextView;
import com.mivabex.tang.view.CustomAlertDialog;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MaxLengthTextWatcher;
import com.mivabex.tang.view.OnEditTextChange;

import common.utils.AppUtils;
import common.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnEditTextChange so the activity can be passed to the MaxLengthTextWatchers in
 * initView, and OnClickListener for the contact picker icon.
 */
public class AddAndEditAddressActivity extends BaseActivity implements OnEditTextChange, View.OnClickListener
{
	/**
	 * Key for TYPE_RECEIVER or TYPE_SENDER. A missing value becomes -1, which takes the sender
	 * branch of the hint and title checks, since they test only for TYPE_RECEIVER. It takes the
	 * local-storage branch of doAdd, doUpdate and doDelete, since they test only for TYPE_SENDER.
	 */
	public static final String EXTRA_TYPE = "type";
	
	/**
	 * Broadcast after every server-confirmed sender change through sendSenderAddressUpdate, and
	 * after a local add launched with FROM_SEND.
	 */
	public static final String ACTION_ADD_ADDRESS = "action_add_address";

	public static final String EXTRA_OP = "op";
	public static final String EXTRA_FROM = "from";
	/**
	 * Carries an AddressModel as JSON; in add mode it pre-fills the address and city fields.
	 */
	public static final String EXTRA_POI = "poi";
	

	/**
	 * Values of EXTRA_OP; any other value, including the -1 default, takes the edit branch of
	 * initView.
	 */
	public static final int OP_ADD = 1;
	public static final int OP_EDIT = 2;
	/**
	 * Passed to AddressModel.setIs_sender in add mode, so a receiver stores 0 and a sender stores
	 * 1.
	 */
	public static final int TYPE_RECEIVER = 0;
	public static final int TYPE_SENDER = 1;
	
	/**
	 * Values of EXTRA_FROM; a missing value (-1) closes the screen at once, and only FROM_SEND
	 * changes behaviour, by opening SendActivity after a local add.
	 */
	public static final int FROM_LIST = 1;
	public static final int FROM_SEND = 2;

	/**
	 * Key for the id passed to AddressDaoHelper.querry in edit mode; -1 when absent.
	 */
	public static final String EXTRA_ID = "_id";

	private ClearEditTextView nameEdit;
	private ClearEditTextView phoneEdit;
	private ClearEditTextView addressEdit;
	
	private View cityPickerLayout;

	private TextView cityInfo;
	
	private TextView nameTitleTextView;
	
	private ImageView pickContact;

	/**
	 * Shown while a server request is pending; the error listener and the non-null success path
	 * both dismiss it.
	 */
	private CustomProgressDialog dialog;

	private int from;
	/**
	 * Loaded from the database in edit mode and compared with newModel through isModified before
	 * saving.
	 */
	private AddressModel oldModel;

	/**
	 * Working copy edited by the form; in add mode it starts from the POI copy or an empty model,
	 * in edit mode from oldModel.copy().
	 */
	private AddressModel newModel;

	private int id;
	private int op;

	private TextView addressDel;
	/**
	 * Set by parseIntent from EXTRA_POI; stays null when that extra is empty or absent.
	 */
	private AddressModel poiAddressModel;

	private int type;

	private View tabBar;

	/**
	 * Enabled and disabled together with the title's right button by setTitleRightButtonEnable; in
	 * edit mode it starts disabled when the address is already the default.
	 */
	private Button setDefaultBt;

	private View delLayout;

	/**
	 * 跳转新增收件人、寄件人界面
	 * 
	 * @param context
	 * @param requestCode
	 * @param from
	 * @param type
	 */
	public static void showAddForResult(Activity context, int requestCode, int from, int type)
	{
		// The caller's requestCode comes back to its own onActivityResult when this screen sets a
		// result and finishes.
		Intent intent = new Intent(context, AddAndEditAddressActivity.class);

		if (!(context instanceof Activity))
		{
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		intent.putExtra(EXTRA_OP, OP_ADD);
		intent.putExtra(EXTRA_FROM, from);
		intent.putExtra(EXTRA_TYPE, type);
		context.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 
	 * @param context
	 * @param requestCode
	 * @param from
	 * @param type
	 * @param poi 地址的JSON
	 */
	public static void showAddForResult(Activity context, int requestCode, int from, int type, String poi)
	{
		// Same as the shorter launcher, but an empty or null poi is not added, so parseIntent
		// leaves poiAddressModel null.
		Intent intent = new Intent(context, AddAndEditAddressActivity.class);

		if (!(context instanceof Activity))
		{
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		intent.putExtra(EXTRA_OP, OP_ADD);
		intent.putExtra(EXTRA_FROM, from);
		intent.putExtra(EXTRA_TYPE, type);
		if(!TextUtils.isEmpty(poi)){
			intent.putExtra(EXTRA_POI, poi);
		}
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * 跳转编辑寄（收）件人界面
	 * 
	 * @param context
	 * @param requestCode
	 * @param from
	 * @param id
	 */
	public static void showEditForResult(Activity context, int requestCode, int from, int id, int type)
	{
		// Edit launches carry the id so initView can load the saved address from the database.
		Intent intent = new Intent(context, AddAndEditAddressActivity.class);

		if (!(context instanceof Activity))
		{
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		intent.putExtra(EXTRA_FROM, from);
		intent.putExtra(EXTRA_ID, id);
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_OP, OP_EDIT);
		context.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_and_edit_address_layout);

		// parseIntent must run before initView, because initView branches on from, type, op, id
		// and poiAddressModel.
		parseIntent();

		initView();
	}

	private void initView()
	{
		// title is inherited from BaseActivity; setTitleRightButtonEnable also reads it.
		title = (CustomTitleLayout) findViewById(R.id.title);
		tabBar = findViewById(R.id.tab_bar);

		setDefaultBt = (Button) findViewById(R.id.set_default);

		nameEdit = (ClearEditTextView) findViewById(R.id.edit_name);
		phoneEdit = (ClearEditTextView) findViewById(R.id.edit_phone);
		addressEdit = (ClearEditTextView) findViewById(R.id.edit_address);

		cityPickerLayout = findViewById(R.id.city_pick);
		cityInfo = (TextView) findViewById(R.id.info_city);

		dialog = new CustomProgressDialog(this);

		addressDel = (TextView) findViewById(R.id.address_delete);
		delLayout = findViewById(R.id.address_delete_layout);

		pickContact = (ImageView)findViewById(R.id.contact_pick);
		pickContact.setOnClickListener(this);
		
		nameTitleTextView = (TextView) findViewById(R.id.edit_name_title);
		
		
		// Limits come from EDIT_LIMIT_TYPE; the phone field uses PHONE_20 and, unlike name and
		// address, gets no setWordToast call.
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.NAME.getLength(),
				nameEdit, EDIT_LIMIT_TYPE.NAME.getToast(), this).setWordToast();
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.PHONE_20.getLength(),
				phoneEdit, EDIT_LIMIT_TYPE.PHONE_20.getToast(), this);
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.ADDRESS.getLength(),
				addressEdit, EDIT_LIMIT_TYPE.ADDRESS.getToast(), this)
				.setWordToast();

		title.setLeftClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hides the keyboard first so it does not stay open over the previous screen.
				AppUtils.hideSoftInput(nameEdit);
				finish();
			}
		});

		// A missing EXTRA_FROM aborts. finish only schedules the close, so the toast after it is
		// still shown.
		if (from == -1)
		{
			finish();
			ToastUtil.showToast("非法来源", Toast.LENGTH_SHORT);
		} else
		{
			
			if(type == TYPE_RECEIVER){
				nameTitleTextView.setText("收件人");
				phoneEdit.setHint("收件人电话号码");
				nameEdit.setHint("收件人姓名");
				addressEdit.setHint("请填写收件人地址");
			}else{
				nameTitleTextView.setText("寄件人");
				phoneEdit.setHint("寄件人电话号码");
				nameEdit.setHint("寄件人姓名");
				addressEdit.setHint("请填写寄件人地址");
			}
			
			cityPickerLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The chosen city comes back in onActivityResult under REQUEST_PICK_CITY_CODE
					// and is written into newModel there.
					PickCityActivity.show(AddAndEditAddressActivity.this, PickCityActivity.REQUEST_PICK_CITY_CODE);
				}
			});

			addressDel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Deletion runs only after confirmation; doDelete then chooses server or local
					// deletion by type.
					new CustomAlertDialog(AddAndEditAddressActivity.this)
							.setTitle("确认").setMessage("确定删除该收件人吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									doDelete();
								}
							}).setNegativeButton("取消", null).show();
				}

			});

			if (op == OP_ADD)
			{
				// Add mode hides the delete row; the add button starts disabled until
				// setTitleRightButtonEnable finds every required field filled.
				delLayout.setVisibility(View.GONE);
				tabBar.setVisibility(View.GONE);

				title.setRightButton(null, "添加");				
				if(type == TYPE_RECEIVER){
					title.setMidText("新建收件人地址");
				}else{
					title.setMidText("新建寄件人地址");
				}

				// Pre-filling sets only address and city; newModel keeps whatever code the POI
				// carried, and setTitleRightButtonEnable needs that code to be non-empty.
				if(poiAddressModel != null){
					newModel = poiAddressModel.copy();
					addressEdit.setText(newModel.getAddress());
					cityInfo.setText(newModel.getCity());
					cityInfo.setTextColor(getResources().getColor(R.color.edit_text));
				}else{
					newModel = new AddressModel("", "", "");

				}
				// Records the type so a stored row can tell sender from receiver.
				newModel.setIs_sender(type);
				title.setRightClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Copies the current text into newModel before the dialog opens; added
						// addresses always start non-default.
						resetNewModel();
						newModel.setDefault(false);
						new CustomAlertDialog(AddAndEditAddressActivity.this)
								.setTitle("确认").setMessage("确定添加?")
								.setPositiveButton("确定", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										// The phone check runs only after the user confirms, so an
										// invalid number shows a toast and leaves the screen open
										// for correction.
										if(check()){
											doAdd();
										}
									}
								}).setNegativeButton("取消", null).show();
					}

				});
				// Stays disabled until an edit or a city pick calls setTitleRightButtonEnable.
				title.setRightButtonEnable(false);

			} else
			{
				addressDel.setVisibility(View.VISIBLE);
				tabBar.setVisibility(View.GONE);
				
				if(type == TYPE_RECEIVER){
					title.setMidText("收件人信息");
				}else{
					title.setMidText("编辑寄件人地址");
				}
				
				title.setRightButton(null, "保存");
				
				// A null result closes the screen before any save handler is attached.
				oldModel = AddressDaoHelper.getInstance().querry(id);

				if (oldModel == null)
				{
					finish();
				} else
				{
					newModel = oldModel.copy();

					nameEdit.setText(newModel.getName());
					
					// Moves the cursor to the end of the pre-filled name so typing appends to it.
					CharSequence text = nameEdit.getText();
				    if (text instanceof Spannable) {
				        Spannable spanText = (Spannable)text;
				        Selection.setSelection(spanText, text.length());
				    }
					
					phoneEdit.setText(newModel.getPhone());
					addressEdit.setText(newModel.getAddress());
					cityInfo.setText(newModel.getCity());
					cityInfo.setTextColor(getResources().getColor(R.color.edit_text));
					// An address already marked default starts with this button disabled;
					// setTitleRightButtonEnable can enable it again later whenever all fields are
					// filled.
					if (newModel.isDefault())
					{
						setDefaultBt.setEnabled(false);
					}

					setDefaultBt.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// The flag is set before isModified is called, so the comparison
							// includes it. When isModified returns true the screen closes without
							// a request; otherwise the confirmation dialog opens.
							newModel.setDefault(true);

							if (oldModel.isModified(newModel))
							{
								finish();
							} else
							{
								new CustomAlertDialog(
										AddAndEditAddressActivity.this)
										.setTitle("确认")
										.setMessage("确定保存为默认联系人?")
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener()
												{
													public void onClick(
															DialogInterface dialog,
															int which)
													{
														// The text fields are read again only here, inside
														// the dialog, so isModified is checked a second time
														// against the current text before doSetDefault runs.
														resetNewModel();
														if(check()){
															if(!oldModel.isModified(newModel)){
																doSetDefault();
															}
														}
													}
												}).setNegativeButton("取消", null)
										.show();
							}
						}
					});

					title.setRightClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Uses the same order as the default button: resetNewModel, then
							// isModified. A true result finishes without saving; a false result
							// runs the phone check and then doUpdate.
							AppUtils.hideSoftInput(nameEdit);
							resetNewModel();

							if (oldModel.isModified(newModel))
							{
								finish();
							} else
							{
								if(check()){
									if(!oldModel.isModified(newModel))
										doUpdate();
								}
							}
						}
					});
				}
			}
		}

	}

	private void doAdd()
	{

		AppUtils.hideSoftInput(nameEdit);

		// Sender addresses are created on the server first, and the local insert waits for the
		// response so the row carries the server id.
		if (type == TYPE_SENDER)
		{

			dialog.getDialog().show();

			Response.ErrorListener error = new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error)
				{
					// An APIError carries a server message to show; any other Volley error goes to
					// checkHttpResponseNetworkError. Either way the progress dialog closes and the
					// screen stays open for a retry.
					if (error instanceof APIError)
					{
						APIError error1 = (APIError) error;
						ToastUtil.showToast(error1.getErrorMessage(),
								Toast.LENGTH_SHORT);
					} else
					{
						AppUtils.checkHttpResponseNetworkError(error);
					}

					dialog.getDialog().dismiss();
				}
			};

			Response.Listener<AddAddressResponse> listener = new Response.Listener<AddAddressResponse>()
			{

				@Override
				public void onResponse(AddAddressResponse response)
				{

					// A null response leaves the progress dialog showing and the screen open.
					if (response != null)
					{
						dialog.getDialog().dismiss();

						// Stores the server id before inserting, so later update and delete
						// requests can send it as request.id.
						newModel.setId(response.id);

						AddressDaoHelper.getInstance().insert(newModel);

						Intent data = new Intent();
						// The caller receives the model's _id under "id".
						data.putExtra("id", newModel.get_id());

						ToastUtil.showToast("添加成功", Toast.LENGTH_SHORT);

						setResult(RESULT_OK, data);

						sendSenderAddressUpdate(newModel.get_id());
						finish();
					}

				}
			};

			AddAddressRequest request = new AddAddressRequest(listener, error,
					new TypeToken<ApiResponse<AddAddressResponse>>()
					{
					}.getType());

			request.phone = newModel.getPhone();
			request.name = newModel.getName();
			request.address = newModel.getAddress();
			// region_code comes from getRequestRegionCode, not from getCode.
			request.region_code = newModel.getRequestRegionCode();

			HttpRequestSender.getInstance().send(request);
		} else
		{
			// Receiver addresses are queued as an INSERT_ADDRESS message on DbOpHandlerThread. The
			// method does not wait for it, so the result intent and toast follow at once.
			DbOpHandlerThread
					.getInstance()
					.sendMessage(
							DbOpHandlerThread.getInstance()
									.ObtainMessage(
											DbOpType.INSERT_ADDRESS,
											new DbOpParam(null, newModel)));
			Intent data = new Intent();
			data.putExtra("id", newModel.get_id());

			ToastUtil.showToast("添加成功", Toast.LENGTH_SHORT);

			setResult(RESULT_OK, data);
			
			// When opened from the send screen, the new address goes to SendActivity as JSON and
			// ACTION_ADD_ADDRESS is broadcast; when opened from the list, only the result is set.
			if(from == FROM_SEND){
				SendActivity.show(this, AppUtils.gson.toJson(newModel));
				sendBroadcast(new Intent(ACTION_ADD_ADDRESS));
			}
			
			finish();
		}
	}

	private void doUpdate()
	{

		AppUtils.hideSoftInput(nameEdit);

		// As in doAdd, a sender's local row is updated only after a non-null server response,
		// while a receiver's row is updated directly.
		if (type == TYPE_SENDER)
		{

			dialog.getDialog().show();
			Response.ErrorListener error = new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error)
				{
					if (error instanceof APIError)
					{
						APIError error1 = (APIError) error;
						ToastUtil.showToast(error1.getErrorMessage(),
								Toast.LENGTH_SHORT);
					} else
					{
						AppUtils.checkHttpResponseNetworkError(error);
					}

					dialog.getDialog().dismiss();
				}
			};

			Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>()
			{
				@Override
				public void onResponse(ResultResponse response)
				{
					if (response != null)
					{
						dialog.getDialog().dismiss();

						AddressDaoHelper.getInstance().update(newModel);

						sendSenderAddressUpdate(newModel.get_id());

						setResult(RESULT_OK);

						ToastUtil.showToast("保存成功", Toast.LENGTH_SHORT);
						finish();
					}
				}
			};

			UpdateAddressRequest request = new UpdateAddressRequest(listener,
					error, new TypeToken<ApiResponse<ResultResponse>>()
					{
					}.getType());

			request.phone = newModel.getPhone();
			request.name = newModel.getName();
			request.address = newModel.getAddress();
			request.region_code = newModel.getRequestRegionCode();
			// The server identifies the address by the id stored from AddAddressResponse, not by
			// the local _id.
			request.id = newModel.getId();
			// A plain save keeps the default flag as it is. Only doSetDefault makes a sender the default.
			request.is_default = newModel.isDefault() ? 1 : 0;

			HttpRequestSender.getInstance().send(request);
		} else
		{
			// perform update operation
			AddressDaoHelper.getInstance().update(newModel);

			setResult(RESULT_OK);

			ToastUtil.showToast("保存成功", Toast.LENGTH_SHORT);

			finish();
		}
	}

	private void doDelete()
	{

		AppUtils.hideSoftInput(nameEdit);

		// For senders, the server copy is deleted first; the local row is removed by _id only on
		// success.
		if (type == TYPE_SENDER)
		{
			dialog.getDialog().show();
			Response.ErrorListener error = new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error)
				{
					if (error instanceof APIError)
					{
						APIError error1 = (APIError) error;
						ToastUtil.showToast(error1.getErrorMessage(),
								Toast.LENGTH_SHORT);
					} else
					{
						AppUtils.checkHttpResponseNetworkError(error);
					}

					dialog.getDialog().dismiss();
				}
			};

			Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>()
			{

				@Override
				public void onResponse(ResultResponse response)
				{

					if (response != null)
					{
						dialog.getDialog().dismiss();

						AddressDaoHelper.getInstance().delete(
								newModel.get_id());

						sendSenderAddressUpdate(newModel.get_id());

						ToastUtil.showToast("删除成功", Toast.LENGTH_SHORT);

						setResult(RESULT_OK);
						
						finish();

					}
				}
			};

			DeleteAddressRequest request = new DeleteAddressRequest(listener,
					error, new TypeToken<ApiResponse<ResultResponse>>()
					{
					}.getType());

			// Only the server id goes into the delete request.
			request.id = newModel.getId();

			HttpRequestSender.getInstance().send(request);
		} else
		{
			// delete

			AddressDaoHelper.getInstance().delete(newModel.get_id());

			ToastUtil.showToast("删除成功", Toast.LENGTH_SHORT);
			
			setResult(RESULT_OK);
			
			finish();
		}
	}

	/**
	 * Sends the full address with is_default forced to 1. It is reached only from the edit
	 * screen's default button and always goes to the server, whatever the type.
	 */
	private void doSetDefault()
	{

		AppUtils.hideSoftInput(nameEdit);
		dialog.getDialog().show();

		Response.ErrorListener error = new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (error instanceof APIError)
				{
					APIError error1 = (APIError) error;
					ToastUtil.showToast(error1.getErrorMessage(),
							Toast.LENGTH_SHORT);
				} else
				{
					AppUtils.checkHttpResponseNetworkError(error);
				}

				dialog.getDialog().dismiss();
			}
		};

		Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>()
		{
			@Override
			public void onResponse(ResultResponse response)
			{
				if (response != null)
				{
					dialog.getDialog().dismiss();

					// clearDefault(TYPE_SENDER) runs before update, so the flag saved from
					// newModel is written after the clearing.
					AddressDaoHelper.getInstance().clearDefault(TYPE_SENDER);

					AddressDaoHelper.getInstance().update(newModel);

					sendSenderAddressUpdate(newModel.get_id());

					setResult(RESULT_OK);
					
					finish();
				}
			}
		};

		UpdateAddressRequest request = new UpdateAddressRequest(listener, error,
				new TypeToken<ApiResponse<ResultResponse>>()
				{
				}.getType());

		request.phone = newModel.getPhone();
		request.name = newModel.getName();
		request.address = newModel.getAddress();
		request.region_code = newModel.getRequestRegionCode();
		request.id = newModel.getId();
		request.is_default = 1;

		HttpRequestSender.getInstance().send(request);
	}

	/**
	 * Broadcasts ACTION_ADD_ADDRESS after each server-confirmed sender change.
	 */
	public void sendSenderAddressUpdate(int _id)
	{
		sendBroadcast(new Intent(ACTION_ADD_ADDRESS));
	}

	/**
	 * Copies the trimmed text of the three edit fields into newModel. City and code are set
	 * separately in onActivityResult, so this must run before any isModified comparison or request
	 * is built.
	 */
	private void resetNewModel()
	{
		newModel.setAddress(AppUtils.getEdiTextWithTrim(addressEdit));
		newModel.setPhone(AppUtils.getEdiTextWithTrim(phoneEdit));
		newModel.setName(AppUtils.getEdiTextWithTrim(nameEdit));
	}

	private void parseIntent()
	{
		Intent intent = getIntent();

		// Missing extras become -1: initView treats from == -1 as an invalid source and any op
		// other than OP_ADD as edit mode.
		from = intent.getIntExtra(EXTRA_FROM, -1);
		id = intent.getIntExtra(EXTRA_ID, -1);
		op = intent.getIntExtra(EXTRA_OP, -1);
		type = intent.getIntExtra(EXTRA_TYPE, -1);
		
		String poiAddress = intent.getStringExtra(EXTRA_POI);
		
		if(!TextUtils.isEmpty(poiAddress)){
			poiAddressModel = AppUtils.gson.fromJson(poiAddress, AddressModel.class);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case PickCityActivity.REQUEST_PICK_CITY_CODE:
			if (resultCode == Activity.RESULT_OK)
			{
				String cityCode = data.getStringExtra("city_code");
				String cityName = data.getStringExtra("city_name");
				
				newModel.setCode(cityCode);
				newModel.setCity(cityName);
				cityInfo.setText(data.getStringExtra("city_name"));
				cityInfo.setTextColor(getResources().getColor(
						R.color.edit_text));

				// Picking a city can complete the form, so the button state is checked again.
				setTitleRightButtonEnable();
			}
			break;
		case REQUEST_CODE_PICK_CONTACT:
			List<String> phonelist = new ArrayList<String>();
			String name = null;
			if (resultCode == RESULT_OK)
			{
				Uri contactData = data.getData();
				ContentResolver cr = getContentResolver();
				// Each row of the picked contact supplies a display name and a contact id, and the
				// id is used to look up that contact's phone numbers.
				Cursor c = cr.query(contactData, null, null, null, null);
				if (null != c)
				{
					while (c.moveToNext())
					{
						// 取得联系人名字
						int nameFieldColumnIndex = c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
						// Overwritten on each row, so the last row's name is the one used.
						name = c.getString(nameFieldColumnIndex);
						// 取得联系人ID
						String ContactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

						// Phone rows are filtered by contact_id. Each number passes through
						// AppUtils.getPhone, and empty results are dropped.
						Cursor PhoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id=" + ContactId, null, null);

						while (PhoneCur.moveToNext())
						{
							
							String PhoneNumber = AppUtils.getPhone(PhoneCur.getString(PhoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
							if (!TextUtils.isEmpty(PhoneNumber))
							{
								phonelist.add(PhoneNumber);
							}
						}
						PhoneCur.close();
					}
					c.close();
					// With two or more numbers a chooser opens; for example, numbers A and B give
					// phones [A, B], and tapping index 1 fills B. Exactly one number is filled in
					// directly. With none, the phone field is left unchanged.
					if (phonelist.size() >= 2)
					{
						final String[] phones = phonelist.toArray(new String[phonelist.size()]);

						new AlertDialog.Builder(this).setItems(phones, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if (!TextUtils.isEmpty(phones[which]))
								{
									phoneEdit.setText(phones[which]);
								}else{
									phoneEdit.requestFocus();
								}
							}
						}).show();
					} else if (phonelist.size() == 1)
					{
						String PhoneNumber = phonelist.get(0);
						if (!TextUtils.isEmpty(PhoneNumber))
						{
							phoneEdit.setText(PhoneNumber);
						}else{
							phoneEdit.requestFocus();
						}
						
						// With both number and name present, focus moves on to the address field.
						if(!TextUtils.isEmpty(PhoneNumber) && !TextUtils.isEmpty(name)){
							addressEdit.requestFocus();
						}
					
						

					}
					
					// The name is filled whatever the number count; with no name, the name field
					// gets focus.
					if (!TextUtils.isEmpty(name))
					{
						nameEdit.setText(name);
					}else{
						nameEdit.requestFocus();
					}
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onEditChange(EditText view)
	{
		setTitleRightButtonEnable();
	}

	private void setTitleRightButtonEnable()
	{
		// Enables save and set-default only when name and address are non-empty, a city code is
		// set and the trimmed phone is non-empty. For example, filled text with no city picked
		// keeps both disabled.
		if (AppUtils.isEditTextNotNull(nameEdit)
				&& AppUtils.isEditTextNotNull(nameEdit)
				&& AppUtils.isEditTextNotNull(addressEdit)
				&& !TextUtils.isEmpty(newModel.getCode())
				&& !TextUtils.isEmpty(AppUtils.getEdiTextWithTrim(phoneEdit)))
		{
			title.setRightButtonEnable(true);
			setDefaultBt.setEnabled(true);
		}
		else 
		{
			setDefaultBt.setEnabled(false);
			title.setRightButtonEnable(false);
		}
	}

	
	
	/**
	 * Request code shared by onClick, which starts the contact picker, and by the switch in
	 * onActivityResult.
	 */
	public static final int REQUEST_CODE_PICK_CONTACT = 1;

	
	
	private boolean check(){
		// Checks only the phone format through AppUtils.isPhoneNumber; setTitleRightButtonEnable
		// already gates the buttons on name, address and city.
		if(!AppUtils.isPhoneNumber(AppUtils.getEdiTextWithTrim(phoneEdit))){
			ToastUtil.showToast("您输入的电话号码无效，请重新输入", Toast.LENGTH_SHORT);
			return false;
		}
		return true;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.contact_pick:	
			// Opens the system contact picker; the chosen contact's URI comes back in
			// onActivityResult.
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
			break;
		default:
			break;
		}
	}
	
}
