/*
 * Collects the old and new passwords, confirms, and sends a password update that logs the account
 * out on success. The activity is registered as the OnEditTextChange for both
 * MaxLengthTextWatchers. Through onEditChange, it enables the title's right button only while both
 * trimmed fields are non-empty. Pressing that button runs check, then a confirmation dialog, and
 * then doUpdate, which shows the progress dialog until the request fails or the logout completes.
 */
package com.mivabex.tang.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.db.table.OnLogout;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.ResultResponse;
import com.mivabex.tang.net.api.UpdatePasswordRequest;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.EDIT_LIMIT_TYPE;
import com.mivabex.tang.view.ClearEditTextView;
import com.mivabex.tang.view.CustomAlertDialog;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MaxLengthTextWatcher;
import com.mivabex.tang.view.OnEditTextChange;

import common.utils.AppUtils;
import common.utils.ToastUtil;

public class EditPasswordActivity extends BaseActivity implements OnEditTextChange {

	public static void show(Context context) {

		Intent intent = new Intent(context, EditPasswordActivity.class);
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_password_layout);
		initView();
	}

	private ClearEditTextView oldPwd;
	private ClearEditTextView newPwd;
	private CustomProgressDialog dialog;

	private void initView() {
		dialog = new CustomProgressDialog(this);
		title = (CustomTitleLayout) findViewById(R.id.title);

		title.setLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				EditPasswordActivity.this.finish();

			}
		});

		title.setRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (check()) {

					new CustomAlertDialog(EditPasswordActivity.this)
							.setTitle("确认")
							.setMessage("确定修改？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									doUpdate();
								}
							})
							.setNegativeButton("取消", null)
							.show();
				}

			}
		});

		oldPwd = (ClearEditTextView) findViewById(R.id.old_password);
		newPwd = (ClearEditTextView) findViewById(R.id.new_password);

		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.PASSWORD.getLength(), newPwd,
				EDIT_LIMIT_TYPE.PASSWORD.getToast(), this);

		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.PASSWORD.getLength(), oldPwd,
				EDIT_LIMIT_TYPE.PASSWORD.getToast(), this);

		// The button starts disabled until onEditChange sees both fields filled.
		title.setRightButtonEnable(false);

	}

	@Override
	public void onEditChange(EditText view) {
		if (!TextUtils.isEmpty(AppUtils.getEdiTextWithTrim(oldPwd))
				&& !TextUtils.isEmpty(AppUtils.getEdiTextWithTrim(newPwd))) {
			title.setRightButtonEnable(true);
		} else {
			title.setRightButtonEnable(false);
		}
	}

	/**
	 * Checks run in order and only the first failure is shown as a toast. Lengths and equality use
	 * the trimmed text, so "abc12 " counts as 5 characters and fails.
	 */
	private boolean check() {

		if (AppUtils.getEdiTextWithTrim(oldPwd).length() < 6) {
			ToastUtil.showToast("旧密码至少为6位", Toast.LENGTH_SHORT);
		} else if (AppUtils.getEdiTextWithTrim(newPwd).length() < 6) {
			ToastUtil.showToast("新密码至少为6位", Toast.LENGTH_SHORT);
		} else if (AppUtils.getEdiTextWithTrim(oldPwd).equals(AppUtils.getEdiTextWithTrim(newPwd))) {
			ToastUtil.showToast("新设置的密码不能与旧密码相同", Toast.LENGTH_SHORT);

		} else {
			return true;
		}
		return false;

	}

	private void doUpdate() {

		dialog.getDialog().show();

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				if (error instanceof APIError) {
					APIError apiError = (APIError) error;
					// This one error code gets a fixed message about the old password. Every other
					// API error shows the server's message.
					if (apiError.getErrorCode() == -32708) {
						ToastUtil.showToast("旧密码输入有误，请重新输入", Toast.LENGTH_SHORT);
					} else {
						ToastUtil
								.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
					}
				} else {
					AppUtils.checkHttpResponseNetworkError(error);
				}
				dialog.getDialog().dismiss();
			}

		};

		Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>() {

			@Override
			public void onResponse(ResultResponse response) {

				// On success, the progress dialog stays up until the logout finishes. The toast
				// and dismiss happen in onPostLogout.
				if (response != null) {

					AccountManager.getInstance().logout(new OnLogout() {

						@Override
						public void onPreLogout() {
						}

						@Override
						public void onPostLogout() {
							ToastUtil.showToast("修改成功", Toast.LENGTH_SHORT);
							dialog.getDialog().dismiss();
						}
					});
				} else {
					dialog.getDialog().dismiss();
				}
			}
		};

		UpdatePasswordRequest request = new UpdatePasswordRequest(listener, error,
				new TypeToken<ApiResponse<ResultResponse>>() {
				}.getType());

		// Sends the trimmed values, the same ones check validated.
		request.old_pwd = AppUtils.getEdiTextWithTrim(oldPwd);
		request.new_pwd = AppUtils.getEdiTextWithTrim(newPwd);

		HttpRequestSender.getInstance().send(request);

	}

}
