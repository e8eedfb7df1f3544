/*
 * Shows the login screen, prefills the phone from the last stored account and sends the login
 * request. onCreate reads the launch extras from and message, which decide whether the title's
 * back button is visible and whether TokenLostActivity opens on top. initView asks
 * DbOpHandlerThread for the last account, and the reply arrives on handler, which fills the field
 * and sets oldAccount. On a successful login the account is reset in AccountManager and the local
 * database is cleared if the phone differs from oldAccount. The new account is then inserted, a
 * finish broadcast is sent and MainActivity is opened.
 */
package com.mivabex.tang.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountModel;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.LoginRequest;
import com.mivabex.tang.net.api.LoginResponse;
import com.mivabex.tang.report.ReportCode;
import com.mivabex.tang.report.ReportManager;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.EDIT_LIMIT_TYPE;
import com.mivabex.tang.ui.TokenLostActivity;
import com.mivabex.tang.ui.main.MainActivity;
import com.mivabex.tang.view.ClearEditTextView;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MaxLengthTextWatcher;
import com.mivabex.tang.view.OnEditTextChange;

import common.utils.AppUtils;
import common.utils.ToastUtil;

/**
 * 登录界面
 *
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener, OnEditTextChange{
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_FROM = "from";
	/**
	 * Values for EXTRA_FROM; FROM_HAVE_BACK and FROM_TOKEN_LOST show the title's back button, and
	 * FROM_TOKEN_LOST also opens TokenLostActivity.
	 */
	public static final int FROM_NO_BACK = 0;
	public static final int FROM_HAVE_BACK = 1;
	public static final int FROM_TOKEN_LOST = 2;
	
	private Button forgetPassword;
	private Button loginBt;
	private Button registerBt;
	private ClearEditTextView phoneEdit;
	private ClearEditTextView passwordEdit;
	String phone;
	String password;
	private CustomProgressDialog progress;
	private int from;
	/**
	 * Phone of the last stored account; it stays null until the database reply brings a non-empty
	 * phone, and while it is null a login never clears local data.
	 */
	private String oldAccount;
	private String message;
	
	/**
	 * 统一调用的启动函数
	 * @param sender
	 * @param from
	 */
	public static void show(Context sender, int from){
		// Delegates with an empty message for callers that have none.
		show(sender, from, "");
	}
	/**
	 * 统一调用的启动函数
	 * @param sender
	 * @param from
	 */
	public static void show(Context sender, int from, String message){
		Intent i = new Intent(sender, LoginActivity.class);
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, because
		// such a context has no task to join.
		if (!(sender instanceof Activity)){
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		i.putExtra(EXTRA_FROM, from);
		i.putExtra(EXTRA_MESSAGE, message);
		sender.startActivity(i);	
	}

	/**
	 * Activity创建执行
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_layout);
		// A missing extra gives -1, which matches no FROM_ constant and so hides the back button.
		from = getIntent().getIntExtra(EXTRA_FROM, -1);
		message = getIntent().getStringExtra(EXTRA_MESSAGE);
		initView();
		ReportManager.getInstance().addBehavior(ReportCode.LOGIN_LOGIN_ACTIVITY);
	}

	/**
	 * 初始化布局，事件设定
	 */
	private void initView(){
		progress = new CustomProgressDialog(this);
		progress.setMessage("登录中...");
		title = (CustomTitleLayout) findViewById(R.id.title);
		if(from == FROM_HAVE_BACK || from ==FROM_TOKEN_LOST){
			title.setLeftButtonVisble(true);
		}else{
			title.setLeftButtonVisble(false);
		}
		phoneEdit = (ClearEditTextView) findViewById(R.id.edit_phone);
		passwordEdit = (ClearEditTextView) findViewById(R.id.edit_password);
		loginBt = (Button) findViewById(R.id.login_bt);
		registerBt = (Button) findViewById(R.id.register_bt);
		forgetPassword = (Button) findViewById(R.id.froget_password_bt);
		loginBt.setOnClickListener(this);
		registerBt.setOnClickListener(this);
		forgetPassword.setOnClickListener(this);
		passwordEdit.setOnEditorActionListener(this);
		title.setMidClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		// Asks the database thread for the stored phone; the reply arrives on handler as what
		// QUERY_LAST_ACCOUNT and fills the phone field.
		DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.QUERY_LAST_ACCOUNT, new DbOpParam(handler, null)));
		title.setLeftClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		loginBt.setEnabled(false);
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.PHONE.getLength(), phoneEdit, EDIT_LIMIT_TYPE.PHONE.getToast(), this);
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.PASSWORD.getLength(), passwordEdit, EDIT_LIMIT_TYPE.PASSWORD.getToast(), this);
		if(from == FROM_TOKEN_LOST){
			// Opens with the application context and passes on the message from the launch intent.
			TokenLostActivity.show(MainApplication.getContext(), message);
		}
	}
	

	/**
	 * 按钮的点击事件
	 */
	@Override
	public void onClick(View v) {
		//参数的获得
		phone = AppUtils.getEdiTextWithTrim(phoneEdit);
		// Both fields are read on every click; doLogin and its callback use these fields, not the
		// views.
		password = AppUtils.getEdiTextWithTrim(passwordEdit);
		switch (v.getId()) {
		case R.id.login_bt:	
			//参数的判断
			if(AppUtils.isBlank(phone)){
				ToastUtil.showToast("手机号不能为空", Toast.LENGTH_SHORT);
				return;
			}
			if(!AppUtils.isMobileNumber(phone)){
				ToastUtil.showToast("您输入的手机号无效，请重新输入", Toast.LENGTH_SHORT);
				return;
			}
			if(AppUtils.isBlank(password)){
				ToastUtil.showToast("密码不能为空", Toast.LENGTH_SHORT);
				return;
			}
			// Passwords of five characters or fewer after trimming are rejected before any request
			// is sent.
			if(password.length()<6){
				ToastUtil.showToast("密码至少为6位", Toast.LENGTH_SHORT);
				return;
			}
			
			//执行登陆
			doLogin();
			
			break;
		case R.id.register_bt:
			//跳转到注册界面
			RegisterActivity.show(this);
			break;
		case R.id.froget_password_bt:
			//跳转到忘记密码界面
			ForgetPasswordActivity.show(this);
			break;
		default:
			break;
		}
	}
	

	/** 用户登陆请求 */
	public void doLogin() {
		progress.getDialog().show();
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The dialog is dismissed before the error is reported, so the login button can be
				// used again.
				progress.getDialog().dismiss();
				if (error instanceof APIError) {
					APIError apiError = (APIError) error;
					ToastUtil.showToast(apiError.getErrorMessage(),
							Toast.LENGTH_SHORT);
				} else {
					AppUtils.checkHttpResponseNetworkError(error);
				}
			}

		};
		Response.Listener<LoginResponse> listener = new Response.Listener<LoginResponse>() {

			@Override
			public void onResponse(LoginResponse response) {
				progress.getDialog().dismiss();
				if (response != null) {
					// The phone comes from this screen's field, not from the response, while the
					// token, name and avatar come from the server.
					AccountModel model = new AccountModel(response.token, response.name, phone, response.head_img_url);
					AccountManager.getInstance().reset(model);
					//如果账号与上一次的账号不同，则清除本地的数据
					if(oldAccount!= null && !model.getPhone().equals(oldAccount)){
						DbOpHandlerThread.getInstance().sendMessage(
								DbOpHandlerThread.getInstance().ObtainMessage(
										DbOpType.CLEAR_DB, new DbOpParam(null, null)));
					}
					DbOpHandlerThread.getInstance().sendMessage(
							DbOpHandlerThread.getInstance().ObtainMessage(
									DbOpType.INSERT_ACCOUNT, new DbOpParam(null, model)));
					sendFinishBroadCast();
					MainActivity.show(LoginActivity.this);
				}
			}

		};
		LoginRequest request = new LoginRequest(listener, error,
				new TypeToken<ApiResponse<LoginResponse>>() {
				}.getType());
        request.phone = phone;
        request.password = password;
		HttpRequestSender.getInstance().send(request);
	}
	
	/**
	 * EditText内容变化
	 */
	@Override
	public void onEditChange(EditText view) {
		// 判断登陆按钮是否可用
		if (AppUtils.isEditTextNotNull(phoneEdit)
				&& AppUtils.isEditTextNotNull(passwordEdit)) {
			// Unlike the forget-password screen, this also disables the button again when either
			// field becomes empty.
			loginBt.setEnabled(true);
		} else {
			loginBt.setEnabled(false);
		}			
	}
	
	/**
	 * EditText回车事件
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (v.getId()) {
		case R.id.edit_password:
		{
			switch (actionId) {
			// Done on the password keyboard acts as a tap on login, so it goes through the same
			// checks in onClick.
			case EditorInfo.IME_ACTION_DONE:
				loginBt.performClick();
				break;
			}
			break;
		}
		}
		return true;	
	}
	
	/**
	 * Created without a Looper argument, the handler binds to the thread that builds the activity,
	 * so handleMessage can update the views.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获得存储的用户名称
			case DbOpType.QUERY_LAST_ACCOUNT:
				String p = null;
				// A null reply leaves p null, so the empty check below treats it like an empty
				// phone.
				if (msg.obj != null) {
					p = (String) msg.obj;
				}
				// An empty or missing phone leaves the field blank and oldAccount null; otherwise
				// focus moves to the password field.
				if (!TextUtils.isEmpty(p)) {
					oldAccount = p;
					phoneEdit.setText(p);
					passwordEdit.requestFocus();
				}
				break;
			}
		}

		
	};

}
