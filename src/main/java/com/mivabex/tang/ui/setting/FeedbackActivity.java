/*
 * Collects a feedback text and a contact string, and keeps the title's right button enabled only
 * while both trimmed fields are non-empty. Pressing that button posts the two values as a
 * FeedbackRequest. Length limits come from two MaxLengthTextWatcher instances, and each is handed
 * this activity as its OnEditTextChange callback. While a submission is in flight a progress
 * dialog is shown; both listeners dismiss it, and only a successful non-null reply closes the
 * screen.
 */
package com.mivabex.tang.ui.setting;

import android.app.Activity;
import android.content.Context;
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
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.FeedbackRequest;
import com.mivabex.tang.net.api.ResultResponse;
import com.mivabex.tang.report.ReportCode;
import com.mivabex.tang.report.ReportManager;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.view.ClearEditTextView;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MaxLengthTextWatcher;
import com.mivabex.tang.view.OnEditTextChange;

import common.utils.AppUtils;
import common.utils.ToastUtil;

public class FeedbackActivity extends BaseActivity implements OnEditTextChange {

	/**
	 * Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
	 * Activity, so the flag is added only in that case.
	 */
	public static void show(Context mContext) {
		Intent mIntent = new Intent(mContext, FeedbackActivity.class);
		if (!(mContext instanceof Activity)) {
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(mIntent);
	}

	private ClearEditTextView feedContent;
	private ClearEditTextView feedContact;

	/**
	 * Created once in initView and reused for every submission, with its message fixed to the
	 * submitting text.
	 */
	private CustomProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback_layout);
		initView();

		ReportManager.getInstance().addBehavior(ReportCode.MENU_FEEDBACK_ACTIVITY);
	}

	private void initView() {
		dialog = new CustomProgressDialog(this);
		dialog.setMessage("提交中...");

		// title is not declared in this class, so this assigns the field inherited from
		// BaseActivity.
		title = (CustomTitleLayout) findViewById(R.id.title);
		title.setLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.hideSoftInput(feedContact);
				finish();
			}
		});
		// Starts disabled because both fields begin empty; onEditChange enables it once both hold
		// text.
		title.setRightButtonEnable(false);
		feedContent = (ClearEditTextView) findViewById(R.id.feedback_text);
		feedContact = (ClearEditTextView) findViewById(R.id.contact_text);

		// The content field gets a limit of 100 and the contact field a limit of 20, each with its
		// own message format.
		new MaxLengthTextWatcher(100, feedContent, "反馈内容输入不能超过%d个字，请重新输入",
				this).setWordToast();

		new MaxLengthTextWatcher(20, feedContact, "联系方式输入不能超过%d个字，请重新输入",
				this).setWordToast();

		title.setRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dosend();
			}
		});
	}

	@Override
	public void onEditChange(EditText view) {
		// Both fields are re-read whichever one changed, so the button state always reflects the
		// pair. Example: content "hi" with contact "   " trims the contact to empty, so the button
		// stays disabled.
		String feed = AppUtils.getEdiTextWithTrim(feedContent);
		String cont = AppUtils.getEdiTextWithTrim(feedContact);
		if (!TextUtils.isEmpty(feed) && !TextUtils.isEmpty(cont)) {
			title.setRightButtonEnable(true);
		} else {
			title.setRightButtonEnable(false);
		}
	}

	/**
	 * Shows the progress dialog before the request is sent. Both listeners dismiss it; only a
	 * non-null result counts as sent.
	 */
	private void dosend() {
		AppUtils.hideSoftInput(feedContact);
		dialog.getDialog().show();
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// An APIError carries a server message that is shown as is; any other Volley error
				// goes to the shared network-error handling.
				if (error instanceof APIError) {
					APIError mError = (APIError) error;
					ToastUtil.showToast(mError.getErrorMessage(),
							Toast.LENGTH_SHORT);
				} else {
					AppUtils.checkHttpResponseNetworkError(error);
				}
				dialog.getDialog().dismiss();
			}
		};

		Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>() {

			@Override
			public void onResponse(ResultResponse response) {
				dialog.getDialog().dismiss();
				// Only a non-null result closes the screen.
				if (response != null) {
					ToastUtil.showToast("提交成功", Toast.LENGTH_SHORT);
					finish();
				}
			}
		};

		// The anonymous TypeToken subclass keeps the generic type ApiResponse<ResultResponse> at
		// runtime, which Gson needs to parse the wrapped reply.
		FeedbackRequest request = new FeedbackRequest(listener, error,
				new TypeToken<ApiResponse<ResultResponse>>() {

				}.getType());
		// Fields are set after construction but before send. The trimmed values are already
		// non-empty, because the button is only enabled in that state.
		request.content = AppUtils.getEdiTextWithTrim(feedContent);
		request.phone = AppUtils.getEdiTextWithTrim(feedContact);
		HttpRequestSender.getInstance().send(request);
	}
}
