/*
 * Runs the registration screen, where the user enters a phone number, a verification code and a
 * password, and two buttons drive two network requests. The code button checks the phone and sends
 * a GetCodeRequest. Only a non-null reply starts a 60-second CountDownTimer, and the isCodeGetting
 * flag it sets is read by onClick, onEditChange and the timer's onFinish to block repeat requests.
 * The register button checks all three fields and sends a RegisterRequest; a non-null reply wipes
 * the local database, installs the new account and opens MainActivity. Button enablement follows
 * the field contents through onEditChange.
 */
package com.mivabex.tang.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountModel;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.GetCodeRequest;
import com.mivabex.tang.net.api.RegisterRequest;
import com.mivabex.tang.net.api.RegisterResponse;
import com.mivabex.tang.net.api.ResultResponse;
import com.mivabex.tang.report.ReportCode;
import com.mivabex.tang.report.ReportManager;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.EDIT_LIMIT_TYPE;
import com.mivabex.tang.ui.main.MainActivity;
import com.mivabex.tang.view.ClearEditTextView;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MaxLengthTextWatcher;
import com.mivabex.tang.view.OnEditTextChange;

import common.utils.AppUtils;
import common.utils.DebugLog;
import common.utils.ToastUtil;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener, OnEditTextChange {
	private ClearEditTextView mPhone;
	private ClearEditTextView mCode;
	private ClearEditTextView mPassword;
	private Button mRegister;
	private Button mCodeGetBt;
	private CustomProgressDialog progress;
	/**
	 * Refilled from the trimmed field text on every click, so doGetCode and doRegister send
	 * exactly the values that passed the checks in onClick.
	 */
	private String phone,code,password;
	private boolean isCodeGetting=false;//默认验证码获取未启动
	private long codeGetStartTime;

	public static void show(Context context){
		Intent intent = new Intent(context,RegisterActivity.class);
		// Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
		// Activity, such as an application or service context.
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_layout);
		initView();
		ReportManager.getInstance().addBehavior(ReportCode.LOGIN_REGISTER_ACTIVITY);
	}
	private void initView(){
		progress = new CustomProgressDialog(this);
		title = (CustomTitleLayout) findViewById(R.id.title);
		mPhone = (ClearEditTextView) findViewById(R.id.edit_phone);
		mCode = (ClearEditTextView) findViewById(R.id.edit_code);
		mPassword = (ClearEditTextView) findViewById(R.id.edit_password);
		mCodeGetBt = (Button) findViewById(R.id.code_get_bt);
		mRegister = (Button) findViewById(R.id.register_bt);
		mCodeGetBt.setOnClickListener(this);
		mRegister.setOnClickListener(this);
		mPassword.setOnEditorActionListener(this);
		// Both buttons start disabled and are turned on only by onEditChange once the fields hold
		// text.
		mRegister.setEnabled(false);
		mCodeGetBt.setEnabled(false);

		// Each watcher gets this activity, which implements OnEditTextChange, along with the
		// length limit and toast for its field.
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.PHONE.getLength(), mPhone, EDIT_LIMIT_TYPE.PHONE.getToast(), this);
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.CODE.getLength(), mCode, EDIT_LIMIT_TYPE.CODE.getToast(), this);
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.PASSWORD.getLength(), mPassword, EDIT_LIMIT_TYPE.PASSWORD.getToast(), this);
		title.setLeftClickListener(new View.OnClickListener() {//标题栏 左图标，返回上一页面
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	public void onClick(View v) {
		// All three fields are read before the switch, whichever button was tapped, so a later
		// doRegister sees the current code and password.
		phone = AppUtils.getEdiTextWithTrim(mPhone);
		code = AppUtils.getEdiTextWithTrim(mCode);
		password = AppUtils.getEdiTextWithTrim(mPassword);
		switch (v.getId()) {
	    case R.id.code_get_bt:
	    	// While the countdown runs, the button may still be enabled, so this flag is what
	    	// actually ignores repeat taps.
	    	if(!isCodeGetting){//防误操作
		    	if(AppUtils.isBlank(phone)){
		    		ToastUtil.showToast("手机号不能为空",Toast.LENGTH_SHORT);
		    	}
		    	else if(!AppUtils.isMobileNumber(phone)){
		    		ToastUtil.showToast("您输入的手机号号无效，请重新输入", Toast.LENGTH_SHORT);
		    	}
		    	else{
		    		doGetCode();
		    	}
	    	}
	    	//点击验证码后界面增加的功能，比如关闭键盘放在doGetCode里面，这样重复点击时不影响之
			break;
	    case R.id.register_bt:
	    	// The checks run in order and only the first failing one shows its toast, so a blank
	    	// phone hides any problem with the code or password.
	    	if(AppUtils.isBlank(phone)){
	    		ToastUtil.showToast("手机号不能为空",Toast.LENGTH_SHORT);
	    	}
	    	else if(!AppUtils.isMobileNumber(phone)){
	    		ToastUtil.showToast("您输入的手机号号无效，请重新输入", Toast.LENGTH_SHORT);
	    	}
			else if(AppUtils.isBlank(code)){
				ToastUtil.showToast("验证码不能为空", Toast.LENGTH_SHORT);
			}
			else if(code.length()!=AppEnv.CODE_LIMIT){
				ToastUtil.showToast("验证码长度不正确", Toast.LENGTH_SHORT);
			}
			else if(AppUtils.isBlank(password)){
				ToastUtil.showToast("密码不能为空", Toast.LENGTH_SHORT);
			}
			else if (password.length() < 6) {
				ToastUtil.showToast("密码至少为6位", Toast.LENGTH_SHORT);
			}
	    	else{
	    		doRegister();
	    	}
			break;
		default:
			break;
	    }
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (v.getId()) {
		case R.id.edit_password:
			switch (actionId) {
			// Every editor action on the password field is consumed, but only Done submits.
			case EditorInfo.IME_ACTION_DONE:
				mRegister.performClick();
				return true;
			default:
				return true;
			}
		default:
			break;
		}
		return true;
	}
	/**
	 * 验证码获取
	 */
	public void doGetCode(){
		// The phone field stays disabled while the request runs so the number cannot change under
		// it. Only the error path re-enables it, so after a successful send it remains disabled.
		mPhone.clearFocus();
		mPhone.setEnabled(false);
		mCode.requestFocus();
		progress.getDialog().show();
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Server-side errors arrive as APIError and show the server's message; any other
				// VolleyError is passed to the network-error check.
				if (error instanceof APIError){
					APIError apiError = (APIError) error;
					ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
					switch (apiError.getErrorCode()) {
					case 0://根据返回错误信息做特殊处理
						break;
					default:
						break;
					}
				}
				else{
					AppUtils.checkHttpResponseNetworkError(error);
				}
				mPhone.setEnabled(true);
				progress.getDialog().dismiss();
			}
		};
		Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>() {
			@Override
			public void onResponse(ResultResponse response) {
				// A null reply starts no countdown but still closes the dialog, leaving the code
				// button usable at once.
				if(response!=null){
					ToastUtil.showToast("验证成功，请注意查收验证码", Toast.LENGTH_SHORT);
					startExecuteTimer();//仅在验证码请求返回成功时，才启动倒计时
				}
				progress.getDialog().dismiss();
			}
		};
		// The TypeToken captures the full generic type ApiResponse<ResultResponse>, which a class
		// literal cannot express because of type erasure.
		GetCodeRequest request = new GetCodeRequest(listener, error, new TypeToken<ApiResponse<ResultResponse>>(){}.getType());
		request.phone = phone;
		request.type = GetCodeRequest.CODE_TYPE_REGISTER;
		HttpRequestSender.getInstance().send(request);
	}
	/**
	 * 注册,含数据以及数据库保存的相关部分
	 */
	public void doRegister(){
		progress.getDialog().show();
		// Disabling the button blocks a double submit until one of the listeners turns it back on.
		mRegister.setEnabled(false);
		// Stopping the timer also runs onFinish, so the code button reads the resend label and
		// isCodeGetting is false again while registration is pending.
		stopTimer();
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DebugLog.v("api","=== onErrorResponseerror===:" );
				if (error instanceof APIError){
					APIError apiError = (APIError) error;
					ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
				}
				else{
					AppUtils.checkHttpResponseNetworkError(error);
				}
				mRegister.setEnabled(true);
				progress.getDialog().dismiss();
			}
		};
		Response.Listener<RegisterResponse> listener = new Response.Listener<RegisterResponse>() {
			@Override
			public void onResponse(RegisterResponse response) {
				// The button and dialog are restored before the null check, so a null reply just
				// returns the screen to its idle state.
				mRegister.setEnabled(true);
				progress.getDialog().dismiss();
				if(response!=null){
					ToastUtil.showToast("注册成功", Toast.LENGTH_SHORT);
					// The wipe and then the insert run in this order on the database thread; the
					// manager takes the new account at once.
					DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.CLEAR_DB, new DbOpParam(null, null)));
					// Token, name and avatar URL come from the server, but the phone is the
					// locally entered one, since the response fields used here carry no phone.
					AccountModel user = new AccountModel(response.token,response.name,phone,response.head_img_url);
					AccountManager.getInstance().reset(user);
					DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.INSERT_ACCOUNT, new DbOpParam(null, user)));
					sendFinishBroadCast();
					MainActivity.show(RegisterActivity.this);
				}
			}
		};
		RegisterRequest request = new RegisterRequest(listener, error, new TypeToken<ApiResponse<RegisterResponse>>(){}.getType());
		request.phone = phone;
		request.code = code;
		request.password = password;
		HttpRequestSender.getInstance().send(request);
	}

	public void startExecuteTimer(){
		isCodeGetting = true;
		timer.start();
	}
	/**
	 * CountDownTimer.cancel does not call onFinish, so it is called by hand to reset the flag and
	 * the button label.
	 */
	public void stopTimer(){
		timer.cancel();
		timer.onFinish();
	}
	/**
	 * Counts 60 s in 1 s steps. Integer division turns 45300 ms left into the label "45 S".
	 */
	CountDownTimer timer = new CountDownTimer(60*1000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			mCodeGetBt.setText(millisUntilFinished/1000+" S");
		}
		@Override
		public void onFinish() {
			isCodeGetting = false;
			mCodeGetBt.setText("重发验证码");
			// After the countdown, the button stays enabled only while the phone field holds text.
			if(!AppUtils.isEditTextNotNull(mPhone)){
				mCodeGetBt.setEnabled(false);
			}
		}
	};

	/*
	* OnEditTextChange 后执行
	* */
	@Override
	public void onEditChange(EditText view) {
		// With phone text the code button is enabled even during a countdown. Without it, the
		// button is disabled only when no countdown runs, so an active countdown keeps its label
		// visible.
		if (AppUtils.isEditTextNotNull(mPhone)) {
			mCodeGetBt.setEnabled(true);
		}
		if (!AppUtils.isEditTextNotNull(mPhone) && !isCodeGetting) {
			mCodeGetBt.setEnabled(false);
		}
		// Register needs only non-empty fields here; format and length rules are enforced later in
		// onClick.
		if (AppUtils.isEditTextNotNull(mPhone) && AppUtils.isEditTextNotNull(mCode) && AppUtils.isEditTextNotNull(mPassword)) {
			mRegister.setEnabled(true);
		} else {
			mRegister.setEnabled(false);
		}
	}
}
