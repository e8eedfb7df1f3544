/*
 * Collects the sender's name, phone, city and street address, and then either binds a new phone
 * number with an SMS code or edits the existing profile. onResume picks the mode: a non-empty
 * account token hides the code row, locks the phone field to the account phone and clears isBind,
 * so check and onEditChange no longer require a code. Each watched edit and each city pick runs
 * onEditChange, which reloads the trimmed fields through resetData and enables the submit button
 * only when every required value is present. The get-code button requests a code and starts a
 * 60-second countdown; submit runs doBindPhone.
 */
package com.mivabex.tang.ui.send;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountModel;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;
import com.mivabex.tang.data.RECEIPT_TYPE;
import com.mivabex.tang.data.ReceiptsManager;
import com.mivabex.tang.db.dao.AddressDaoHelper;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.BindPhoneRequest;
import com.mivabex.tang.net.api.BindPhoneResponse;
import com.mivabex.tang.net.api.EditProfileRequest;
import com.mivabex.tang.net.api.GetCodeRequest;
import com.mivabex.tang.net.api.ResultResponse;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.EDIT_LIMIT_TYPE;
import com.mivabex.tang.ui.address.PickCityActivity;
import com.mivabex.tang.ui.address.SelectAddressActivity;
import com.mivabex.tang.view.ClearEditTextView;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MaxLengthTextWatcher;
import com.mivabex.tang.view.OnEditTextChange;

import common.utils.AppUtils;
import common.utils.ToastUtil;

public class AddSenderAddressActivity extends BaseActivity implements OnEditTextChange {
	private ClearEditTextView nameEdit;
	private ClearEditTextView phoneEdit;
	private ClearEditTextView addressEdit;
	private View cityPickerLayout;
	private TextView cityInfo;
	private ClearEditTextView codeEdit;
	private Button getCodeBt;
	private View getCodeBtDivider;
	private View codeLayout;
	private View codeLayoutDivider;
	
	/**
	 * Trimmed copies of the edits, refreshed by resetData; check, onEditChange and both request
	 * builders read these rather than the views, so resetData must run before they are used.
	 */
	private String name;
	private String phone;
	private String address;
	private String code;
	
	private CustomProgressDialog progress;
	
	/**
	 * Set only from the city picker result in onActivityResult; until a city is picked both stay
	 * null, which keeps the submit button disabled.
	 */
	private String cityCode;
	private String cityName;
	
	/**
	 * True until onResume finds a token. It selects between BindPhoneRequest and
	 * EditProfileRequest, and it decides whether the code field is required.
	 */
	private boolean isBind = true;
	
	public static void show(Activity context) {
		Intent intent = new Intent(context, AddSenderAddressActivity.class);
		if(!(context instanceof Activity)){
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_sender_address_layout);
		
		initView();
	}
	
	private void initView() {
		initTitle();
		progress = new CustomProgressDialog(this);
		nameEdit = (ClearEditTextView) findViewById(R.id.edit_name);
		phoneEdit = (ClearEditTextView) findViewById(R.id.edit_phone);
		addressEdit = (ClearEditTextView) findViewById(R.id.edit_address);
		codeEdit = (ClearEditTextView) findViewById(R.id.edit_code);
		cityPickerLayout = findViewById(R.id.city_pick);
		cityInfo = (TextView) findViewById(R.id.info_city);
		getCodeBt = (Button) findViewById(R.id.code_get_bt);
		getCodeBtDivider = findViewById(R.id.code_get_bt_divider);
		codeLayout = findViewById(R.id.code_layout);
		codeLayoutDivider = findViewById(R.id.code_layout_divider);
		// Passing this as the OnEditTextChange callback makes every change in these four edits
		// call onEditChange.
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.NAME.getLength(), nameEdit, EDIT_LIMIT_TYPE.NAME.getToast(), this).setWordToast();
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.PHONE.getLength(), phoneEdit, EDIT_LIMIT_TYPE.PHONE.getToast(), this);
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.ADDRESS.getLength(), addressEdit, EDIT_LIMIT_TYPE.ADDRESS.getToast(), this).setWordToast();
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.CODE.getLength(), codeEdit, EDIT_LIMIT_TYPE.CODE.getToast(), this);
		cityPickerLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PickCityActivity.show(AddSenderAddressActivity.this, PickCityActivity.REQUEST_PICK_CITY_CODE);
			}
		});
		getCodeBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// check is called only to refresh phone through resetData; its boolean result is
				// ignored here.
				check();
				// A code is requested only for exactly 11 characters; a 10-character entry gets
				// the format toast and an empty one gets the fill-in toast.
				if(!TextUtils.isEmpty(phone) && phone.length() == 11) {
					doGetCode();
				}else {
					if(TextUtils.isEmpty(phone)) {
						ToastUtil.showToast("请填写手机号",Toast.LENGTH_SHORT);
					}else {
						ToastUtil.showToast("手机号码格式不正确，请重新输入",Toast.LENGTH_SHORT);
					}
				}
			}
		});
		// Both buttons start disabled; onEditChange enables them once enough input exists.
		getCodeBt.setEnabled(false);
		title.setRightButtonEnable(false);
	}
	
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from another screen refills the phone and name from
		// the current account.
		if(!TextUtils.isEmpty(AccountManager.getInstance().getToken())) {
			getCodeBt.setVisibility(View.GONE);
			getCodeBtDivider.setVisibility(View.GONE);
			codeLayout.setVisibility(View.GONE);
			codeLayoutDivider.setVisibility(View.GONE);
			phoneEdit.setEnabled(false);
			phoneEdit.setText(AccountManager.getInstance().getAccount().getPhone());
			// The name is prefilled only when it is non-null and differs from the account phone;
			// otherwise the name edit keeps what it had.
			if(AccountManager.getInstance().getAccount().getName() != null && !AccountManager.getInstance().getAccount().getName().equals(AccountManager.getInstance().getAccount().getPhone())) {
				nameEdit.setText(AccountManager.getInstance().getAccount().getName());
			}
			isBind = false;
		}
	}
	
	/**
	 * 重置输入内容
	 */
	private void resetData() {
		name = AppUtils.getEdiTextWithTrim(nameEdit);
		phone = AppUtils.getEdiTextWithTrim(phoneEdit);
		address = AppUtils.getEdiTextWithTrim(addressEdit);
		code = AppUtils.getEdiTextWithTrim(codeEdit);
	}
	
    /**
     * 检查输入条件
     */
	private boolean check() {
		boolean result = true;
		resetData();
		// Bind mode needs six values including the code; edit mode needs the same values without
		// the code, because its code row is hidden.
		if(isBind) {
			if(TextUtils.isEmpty(phone)
					|| TextUtils.isEmpty(name)
					|| TextUtils.isEmpty(code)
					|| TextUtils.isEmpty(address)
					|| TextUtils.isEmpty(cityCode)
					|| TextUtils.isEmpty(cityName)) {
				result =  false;
			}
		}else {
			if(TextUtils.isEmpty(phone)
					|| TextUtils.isEmpty(name)
					|| TextUtils.isEmpty(address)
					|| TextUtils.isEmpty(cityCode)
					|| TextUtils.isEmpty(cityName)) {
				result =  false;
			}
		}
		return result;
	}
	
	/**
	 * 统一绑定和修改信息
	 */
	private void doBindPhone() {
		// The dialog opened here is dismissed in every success and error listener below.
		progress.getDialog().show();
		if(isBind) {
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(error instanceof APIError) {
						APIError apiError = (APIError)error;
						ToastUtil.showToast(apiError.getErrorMessage(),Toast.LENGTH_SHORT);
					}else {
						AppUtils.checkHttpResponseNetworkError(error);
					}
					progress.getDialog().dismiss();
				}
			};
			Response.Listener<BindPhoneResponse> listener = new Response.Listener<BindPhoneResponse>() { 
				@Override
				public void onResponse(BindPhoneResponse response) {
					if(response != null) {
						// The account is rebuilt from the server reply but keeps the locally
						// entered phone and cityCode, then replaces the in-memory account and is
						// queued as an INSERT_ACCOUNT message on the database thread.
						AccountModel model = new AccountModel(response.token, response.name, phone, response.head_img_url, response.region_name, cityCode, response.address);
						AccountManager.getInstance().reset(model);
						DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.INSERT_ACCOUNT, new DbOpParam(null, model)));
						// After a successful bind the phone and the get-code button stay locked.
						phoneEdit.setEnabled(false);
						getCodeBt.setEnabled(false);
					}
					progress.getDialog().dismiss();
					PushManager.getInstance().initialize(MainApplication.getContext());
					// Navigation runs even when the reply is null. If AddressDaoHelper reports a
					// count above zero for 0, SelectAddressActivity opens; otherwise the receiver
					// form opens.
					if(AddressDaoHelper.getInstance().count(0) > 0){
						SelectAddressActivity.show(AddSenderAddressActivity.this, 5, 0);
					}else {
						AddReceiverAddressActivity.show(AddSenderAddressActivity.this);
					}
					// Refreshes the WAITING receipt list from the server for the newly bound
					// account.
					ReceiptsManager.getInstance().getReceiptListFromServer(RECEIPT_TYPE.WAITING, null, -1);
				}
			};
			BindPhoneRequest request = new BindPhoneRequest(listener, error, new TypeToken<ApiResponse<BindPhoneResponse>>() {
			}.getType());
			request.phone = phone;
			request.code = code;
			request.name = name;
			// The region is sent as AppUtils.getLastCityCode of the picked code, not as the raw
			// cityCode.
			request.region_code = AppUtils.getLastCityCode(cityCode);
			request.address = address;
			request.device_name = AppEnv.getLoginDeviceName();
			HttpRequestSender.getInstance().send(request);
		}else{
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(error instanceof APIError) {
						APIError apiError = (APIError)error;
						ToastUtil.showToast(apiError.getErrorMessage(),Toast.LENGTH_SHORT);
					}else {
						AppUtils.checkHttpResponseNetworkError(error);
					}
					progress.getDialog().dismiss();
				}
			};
			Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>() { 
				@Override
				public void onResponse(ResultResponse response) {
					if(response != null) {
						// The local account is updated only on a non-null reply, but the next
						// screen opens either way.
						AccountManager.getInstance().updateName(name);
						AccountManager.getInstance().updateAddress(cityCode, cityName, address);
					}
					progress.getDialog().dismiss();
					if(AddressDaoHelper.getInstance().count(0) > 0){
						SelectAddressActivity.show(AddSenderAddressActivity.this, 5, 0);
					}else {
						AddReceiverAddressActivity.show(AddSenderAddressActivity.this);
					}
				}
			};
			EditProfileRequest request = new EditProfileRequest(listener, error, new TypeToken<ApiResponse<ResultResponse>>() {
			}.getType());
			request.name = name;
			request.address = address;
			request.region_code = AppUtils.getLastCityCode(cityCode);
			HttpRequestSender.getInstance().send(request);
		}
	}
	
	/**
	 * 获取验证码
	 */
	private void doGetCode() {
		// The phone edit and the button are locked while the request is in flight. The error path
		// unlocks both. The success path unlocks only the phone, and the button stays disabled
		// until the countdown's onFinish.
		getCodeBt.setEnabled(false);
		phoneEdit.clearFocus();
		phoneEdit.setEnabled(false);
		codeEdit.requestFocus();
		progress.getDialog().show();
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(error instanceof APIError) {
					APIError apiError = (APIError)error;
					ToastUtil.showToast(apiError.getErrorMessage(),Toast.LENGTH_SHORT);
					switch (apiError.getErrorCode()) {
					}
				}else {
					AppUtils.checkHttpResponseNetworkError(error);
				}
				phoneEdit.setEnabled(true);
				getCodeBt.setEnabled(true);
				progress.getDialog().dismiss();
			}
		};
		Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>() { 
			@Override
			public void onResponse(ResultResponse response) {
				if(response != null) {
					ToastUtil.showToast("验证码已发送，请注意查收",Toast.LENGTH_SHORT);
					// The countdown starts only when the reply is non-null.
					startExecuteTimer();
				}
				phoneEdit.setEnabled(true);
				progress.getDialog().dismiss();
			}
		};
		GetCodeRequest request = new GetCodeRequest(listener, error, new TypeToken<ApiResponse<ResultResponse>>() {
		}.getType());
		request.phone = phone;
		request.type = GetCodeRequest.CODE_TYPE_BIND_PHONE;
		HttpRequestSender.getInstance().send(request);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PickCityActivity.REQUEST_PICK_CITY_CODE:
				if(resultCode == RESULT_OK) {
					// The picker returns city_code and city_name extras; both must be non-empty
					// for check to pass.
					cityCode = data.getStringExtra("city_code");
					cityName = data.getStringExtra("city_name");
					cityInfo.setText(data.getStringExtra("city_name"));
					cityInfo.setTextColor(getResources().getColor(R.color.edit_text));
					// Picking a city goes through no text watcher, so onEditChange is called
					// directly to re-evaluate the buttons.
					onEditChange(null);
				}
			break;
		}
	}
	
	private void initTitle() {
		title = (CustomTitleLayout) findViewById(R.id.title);
		title.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The inputs are re-checked at click time, because the button state may lag behind
				// the fields.
				if(check()) {
					doBindPhone();
				}
			}
		});
	}
	
	@Override
	public void onEditChange(EditText view) {
		resetData();
		if(isBind) {
			if(!TextUtils.isEmpty(phone)
					&& !TextUtils.isEmpty(name)
					&& !TextUtils.isEmpty(code)
					&& !TextUtils.isEmpty(address)
					&& !TextUtils.isEmpty(cityCode)
					&& !TextUtils.isEmpty(cityName)) {
				title.setRightButtonEnable(true);
			}else {
				title.setRightButtonEnable(false);
			}
		}else {
			if(!TextUtils.isEmpty(phone)
					&& !TextUtils.isEmpty(name)
					&& !TextUtils.isEmpty(address)
					&& !TextUtils.isEmpty(cityCode)
					&& !TextUtils.isEmpty(cityName)) {
				title.setRightButtonEnable(true);
			}else {
				title.setRightButtonEnable(false);
			}
		}
		// The get-code button needs a non-empty phone and no running countdown; in edit mode it is
		// hidden anyway.
		if(!TextUtils.isEmpty(phone)
				&& !isStarting) { // 若正在重新获取验证码时无法点击重新获取按钮
			getCodeBt.setEnabled(true);
		}else {
			getCodeBt.setEnabled(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stopTimer releases the countdown so a reply arriving after destruction cannot restart
		// it.
		stopTimer();
	}
	
	/**
	 * Counts down 60000 ms in 1000 ms ticks; integer division shows whole seconds, so 45500 ms
	 * remaining displays "45 秒".
	 */
	CountDownTimer timer = new CountDownTimer(60000, 1000) {
		public void onTick(long millisUntilFinished) {
			getCodeBt.setText(millisUntilFinished / 1000 + " 秒");
		}

		public void onFinish() {
			getCodeBt.setText("重发验证码");
			getCodeBt.setEnabled(true);
			// Clearing isStarting lets onEditChange enable the get-code button again.
			isStarting = false;
		}
	};
	
	/**
	 * True while a countdown runs; set by startExecuteTimer and cleared by onFinish or stopTimer.
	 */
	public boolean isStarting = false;
	
	/**
	 * 开始一个倒计时
	 */
	public void startExecuteTimer() {
		// A screen already destroyed has released its timer: a late reply starts nothing.
		if(timer == null) {
			return;
		}
		try {
			// Cancelling first makes a second request restart the countdown from 60 seconds
			// instead of overlapping the running one.
			timer.cancel();
		} catch (Exception ex) {
		}
		timer.start();
		isStarting = true;
	}

	public void stopTimer() {
		timer.cancel();
		// onFinish is called directly so the label and button are reset even though cancel skips
		// it; nulling timer then makes later startExecuteTimer calls return early.
		timer.onFinish();
		isStarting = false;
		timer = null;
	}
}
