/*
 * Runs a two-panel password reset: the first panel takes a phone number and asks the server for a
 * verification code, and the second takes that code and a new password and submits them. The field
 * index records which panel showIndex has made visible. A successful code request switches to
 * panel 1 and starts a 60-second countdown that keeps the resend button disabled. Back on panel 1
 * cancels the countdown and returns to panel 0 instead of closing. Both network calls show the
 * shared progress dialog before sending through HttpRequestSender and dismiss it in their success
 * and error callbacks.
 */
package com.mivabex.tang.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.R;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.ForgetPasswroidRequest;
import com.mivabex.tang.net.api.GetCodeRequest;
import com.mivabex.tang.net.api.ResultResponse;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.EDIT_LIMIT_TYPE;
import com.mivabex.tang.view.ClearEditTextView;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MaxLengthTextWatcher;
import com.mivabex.tang.view.OnEditTextChange;

import common.utils.AppUtils;
import common.utils.ToastUtil;

/**
 * 忘记密码activity
 *
 */
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener, OnEditTextChange{

	/**
	 * Current panel, 0 for the phone panel and 1 for the code panel; onBackPressed reads it to
	 * decide between switching panels and finishing.
	 */
	private int index = 0;
	private String phone;
	private String code;
	private String password;
	private Button phoneSendBt;
	private Button codeSendBt;
	private ClearEditTextView phoneEdit;
	private ClearEditTextView codeEdit;
	private ClearEditTextView passwordEdit;
	private LinearLayout phoneLayout;
	private LinearLayout codeLayout;
	private TextView codeHint;
	private TextView phoneHint;
	private Button codeGetBt;
	private Button updatePasswordBt;
	private CustomProgressDialog progress;
	/**
	 * True from startExecuteTimer until the countdown finishes or stopTimer runs.
	 */
	private boolean isCodeGetting = false;
	
	/**
	 * 统一调用忘记密码页面
	 * @param sender
	 */
	public static void show(Context sender){
		Intent i = new Intent(sender, ForgetPasswordActivity.class);
		if (!(sender instanceof Activity)){
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sender.startActivity(i);	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password_layout);
		initView();
		showIndex(index);
	}
	
	/**
	 * 初始化忘记密码界面
	 */
	private void initView(){
		progress = new CustomProgressDialog(this);
		title = (CustomTitleLayout) findViewById(R.id.title);
		phoneLayout = (LinearLayout) findViewById(R.id.phone_layout);
		codeLayout = (LinearLayout) findViewById(R.id.code_layout);
		phoneSendBt = (Button) findViewById(R.id.phone_send);
		codeSendBt = (Button) findViewById(R.id.code_send);
		codeGetBt = (Button) findViewById(R.id.code_layout_code_get_bt);
		codeHint = (TextView) findViewById(R.id.code_layout_hint);
		phoneHint = (TextView) findViewById(R.id.code_layout_phone_hint);
		SpannableString ss = new SpannableString("我们已将验证码发送到您的手机："); 
		// Colours the characters at indices 4, 5 and 6 of the hint, since the span end index 7 is
		// exclusive.
		ss.setSpan(new ForegroundColorSpan(Color.parseColor("#44b8ed")), 4, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		codeHint.setText(ss);
		phoneSendBt.setOnClickListener(this);
		codeSendBt.setOnClickListener(this);
		codeGetBt.setOnClickListener(this);
		// All three buttons start disabled; onEditChange enables the two submit buttons, and the
		// resend button is enabled only by the timer's onFinish or by stopTimer.
		phoneSendBt.setEnabled(false);
		codeSendBt.setEnabled(false);
		codeGetBt.setEnabled(false);
		phoneEdit = (ClearEditTextView) findViewById(R.id.phone_layout_phone);
		codeEdit = (ClearEditTextView) findViewById(R.id.code_layout_code);
		passwordEdit = (ClearEditTextView) findViewById(R.id.password_layout_password);
		// Each watcher gets its field, the length limit and message from EDIT_LIMIT_TYPE, and this
		// activity as its OnEditTextChange callback; the instances are not kept in fields.
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.PHONE.getLength(), phoneEdit, EDIT_LIMIT_TYPE.PHONE.getToast(), this);
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.CODE.getLength(), codeEdit, EDIT_LIMIT_TYPE.CODE.getToast(), this);
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.PASSWORD.getLength(), passwordEdit, EDIT_LIMIT_TYPE.PASSWORD.getToast(), this);
		
		title.setLeftClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		



	}

	/**
	 * 重写返回键事件
	 */
	@Override
	public void onBackPressed() {
		// On the code panel, back cancels the countdown and returns to the phone panel, so the
		// user can correct the number and request again.
		if(index==1){
			stopTimer();
			showIndex(0);
		}else{
			finish();
		}
	}


	/**
	 * 登记面板点击事件的设置
	 */
	@Override
	public void onClick(View v) {
		// 参数的获得
		phone = AppUtils.getEdiTextWithTrim(phoneEdit);
		// All three fields are re-read on every click, whichever button was pressed, so both
		// requests send the values from the most recent click.
		code = AppUtils.getEdiTextWithTrim(codeEdit);
		password = AppUtils.getEdiTextWithTrim(passwordEdit);
		switch (v.getId()) {
		case R.id.phone_send:
			{
				// 参数的判断
				if (AppUtils.isBlank(phone)) {
					ToastUtil.showToast("手机号不能为空", Toast.LENGTH_SHORT);
					return;
				}
				if (!AppUtils.isMobileNumber(phone)) {
					ToastUtil.showToast("您输入的手机号号无效，请重新输入",
							Toast.LENGTH_SHORT);
					return;
				}
				doGetCode();
				break;
			}

		case R.id.code_layout_code_get_bt:
			{
				// The resend button skips the phone checks and reuses whatever phoneEdit holds;
				// that field is hidden on panel 1 but still holds its text.
				doGetCode();
				break;
			}
		case R.id.code_send:
			{
				if (AppUtils.isBlank(code)) {
					ToastUtil.showToast("验证码不能为空", Toast.LENGTH_SHORT);
					return;
				}
				// The code must be exactly AppEnv.CODE_LIMIT characters long; shorter and longer
				// values are both rejected.
				if (code.length() != AppEnv.CODE_LIMIT) {
					ToastUtil.showToast("验证码长度不正确", Toast.LENGTH_SHORT);
					return;
				}
				if (AppUtils.isBlank(password)) {
					ToastUtil.showToast("密码不能为空", Toast.LENGTH_SHORT);
					return;
				}
				// The length is checked on the value returned by getEdiTextWithTrim, and any value
				// of five characters or fewer is rejected.
				if (password.length()<6) {
					ToastUtil.showToast("密码至少为6位", Toast.LENGTH_SHORT);
					return;
				}
				doUpdatePassword();
				break;

			}
		default:
			{
				break;
			}

		}
	}
	
	/**
	 * 60秒倒计时，每秒刷新一次
	 */
	CountDownTimer timer = new CountDownTimer(60000, 1000){

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates to whole seconds, so 59,500 ms remaining shows as "59 S".
			codeGetBt.setText(millisUntilFinished/1000 +" S");
		}

		@Override
		public void onFinish() {
			// When the full 60 seconds run out, the resend button is re-enabled and relabelled.
			isCodeGetting = false;
			codeGetBt.setEnabled(true);
			codeGetBt.setText("重发验证码");
		}
		
	};
	

	public void startExecuteTimer() {
		// Disables the resend button for the length of the countdown; it is started only after a
		// non-null code response.
		isCodeGetting = true;
		codeGetBt.setEnabled(false);
		timer.start();		
	}
	/** 停止计时器工作 */
	public void stopTimer(){
		// Resets the button at once rather than waiting for onFinish, because cancel stops the
		// timer's callbacks.
		isCodeGetting = false;
		codeGetBt.setText("重发验证码");
		codeGetBt.setEnabled(true);
		timer.cancel();		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further onTick calls from updating the button after the activity is
		// destroyed.
		timer.cancel();
	}

	private void doGetCode() {
		progress.getDialog().show();
		Response.ErrorListener error = new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				if (error instanceof APIError) {
					APIError apiError = (APIError) error;
					ToastUtil.showToast(apiError.getErrorMessage(),
							Toast.LENGTH_SHORT);
				} else {
					AppUtils.checkHttpResponseNetworkError(error);
				}
				// The dialog is dismissed after both kinds of error, so a failed request leaves
				// the user on the current panel.
				progress.getDialog().dismiss();
			}
			
		};
		
		Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>(){

			@Override
			public void onResponse(ResultResponse response) {
				// A null response changes nothing except dismissing the dialog; only a non-null
				// one moves to the code panel and starts the countdown.
				if(response!=null){
					ToastUtil.showToast("验证成功，请注意查收验证码", Toast.LENGTH_SHORT);
					showIndex(1);	
					startExecuteTimer();
				}
				progress.getDialog().dismiss();
			}
			
		};
		// The anonymous TypeToken subclass captures the generic type ApiResponse<ResultResponse>
		// for the request's response parsing.
		GetCodeRequest request = new GetCodeRequest(listener, error,
				new TypeToken<ApiResponse<ResultResponse>>() {
				}.getType());
		request.phone = phone;
		// Marks the code as being for password reset, using the constant that GetCodeRequest
		// defines.
		request.type = GetCodeRequest.CODE_TYPE_FORGET_PASSWORD;
		HttpRequestSender.getInstance().send(request);
	}
	
	
	/** 修改密码请求 */
	private void doUpdatePassword() {
		progress.getDialog().show();
		Response.ErrorListener error = new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				if (error instanceof APIError) {
					APIError apiError = (APIError) error;
					ToastUtil.showToast(apiError.getErrorMessage(),
							Toast.LENGTH_SHORT);
				} else {
					AppUtils.checkHttpResponseNetworkError(error);
				}
				progress.getDialog().dismiss();
			}
			
		};
		Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>(){

			@Override
			public void onResponse(ResultResponse response) {
				progress.getDialog().dismiss();
				if(response!=null){
					ToastUtil.showToast("修改密码成功", Toast.LENGTH_SHORT);
					// A successful reset closes this screen.
					finish();
				}
			}
			
		};
		ForgetPasswroidRequest request = new ForgetPasswroidRequest(listener, error, new TypeToken<ApiResponse<ResultResponse>>(){}.getType());
		request.phone = phone;
		request.code = code;
		request.password = password;
		HttpRequestSender.getInstance().send(request);
	}
	
	/**
	 * 显示界面选择
	 * @param index 显示界面索引。0显示登记面板；1显示验证面板
	 */
	private void showIndex(int index){
		this.index = index;
		// Both panels are hidden first, so any index other than 0 or 1 leaves neither one visible.
		phoneLayout.setVisibility(View.GONE);
		codeLayout.setVisibility(View.GONE);
		switch (this.index) {
		case 0:
			phoneLayout.setVisibility(View.VISIBLE);
			break;
		case 1:
			codeLayout.setVisibility(View.VISIBLE);
			codeEdit.requestFocus();
			// Shows the phone read at the last click, which is the number the code was requested
			// for.
			phoneHint.setText(phone);
			break;

		default:
			break;
		}
		
	}

	@Override
	public void onEditChange(EditText view) {
		// 判断登记按钮是否可用
		if (AppUtils.isEditTextNotNull(phoneEdit)){
			// Buttons are only ever enabled here, never disabled again, so the blank checks in
			// onClick still guard against fields emptied later.
			phoneSendBt.setEnabled(true);

		}
		if ((AppUtils.isEditTextNotNull(codeEdit) && AppUtils.isEditTextNotNull(passwordEdit))){
			codeSendBt.setEnabled(true);
		}				
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returns true for every editor action, marking each one as handled.
		return true;
	}
}
