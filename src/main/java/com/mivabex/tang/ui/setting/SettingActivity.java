/*
 * Settings screen with version, feedback and about rows, and this activity is the click listener
 * for all three. The version row asks the server for an update, the feedback row opens
 * FeedbackActivity and the about row opens AboutActivity. The update check shows the shared
 * progress dialog until a reply arrives. The reply then either shows an up-to-date toast or passes
 * the upgrade info to UpgradeActivity as optional or required.
 */
package com.mivabex.tang.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.db.table.OnLogout;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.VersionUpdateRequest;
import com.mivabex.tang.net.api.VersionUpdateResponse;
import com.mivabex.tang.report.ReportCode;
import com.mivabex.tang.report.ReportManager;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.UpgradeActivity;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;

import common.utils.AppUtils;
import common.utils.ToastUtil;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * FLAG_ACTIVITY_NEW_TASK is added only when the caller is not an Activity, as Android requires
	 * when starting an activity from another kind of context.
	 */
	public static void show(Context mContext) {
		Intent mIntent = new Intent(mContext, SettingActivity.class);
		if (!(mContext instanceof Activity)) {
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(mIntent);
	}

	private CustomTitleLayout title;

	private LinearLayout versionLayout;
	private LinearLayout feedbackLayout;
	private LinearLayout aboutLayout;

	private TextView versionText;

	/**
	 * One dialog instance is shared by the actions here, and each action sets its own message
	 * before showing it.
	 */
	private CustomProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_layout);
		initView();
		ReportManager.getInstance().addBehavior(ReportCode.MENU_SETTING_ACTIVITY);
	}

	private void initView() {
		dialog = new CustomProgressDialog(this);

		title = (CustomTitleLayout) findViewById(R.id.title);
		versionLayout = (LinearLayout) findViewById(R.id.version_layout);
		versionText = (TextView) findViewById(R.id.version_text);
		feedbackLayout = (LinearLayout) findViewById(R.id.feedback_layout);
		aboutLayout = (LinearLayout) findViewById(R.id.about_layout);
		versionLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);

		title.setLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Shows the installed version name with a "V" prefix.
		versionText.setText("V" + AppEnv.getVersionName());
	}

	@Override
	public void onClick(View v) {
		// Clicks are routed by view id; any id other than the three rows reaches default and is
		// ignored.
		switch (v.getId()) {
		case R.id.version_layout:
			doUpdate();
			break;
		case R.id.feedback_layout:
			FeedbackActivity.show(this);
			break;
		case R.id.about_layout:
			AboutActivity.show(this);
			break;
		default:
			break;
		}
	}

	private void doLogout() {
		ReportManager.getInstance().addBehavior(ReportCode.MENU_LOGOUT);
		dialog.setMessage("正在注销，请稍后...");
		AccountManager.getInstance().logout(new OnLogout() {

			@Override
			public void onPreLogout() {
				dialog.getDialog().show();
			}

			@Override
			public void onPostLogout() {
				dialog.getDialog().dismiss();
			}
		});
	}

	private void doUpdate() {
		// The message is set before show() further down because the dialog instance is shared.
		dialog.setMessage("检测中...");
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.getDialog().dismiss();
				// An APIError shows the server's message; other errors go through the shared
				// network-error check.
				if (error instanceof APIError) {
					APIError mError = (APIError) error;
					ToastUtil.showToast(mError.getErrorMessage(),
							Toast.LENGTH_SHORT);
				} else {
					AppUtils.checkHttpResponseNetworkError(error);
				}
			}
		};

		Response.Listener<VersionUpdateResponse> listener = new Response.Listener<VersionUpdateResponse>() {

			@Override
			public void onResponse(VersionUpdateResponse response) {
				dialog.getDialog().dismiss();
				// A null reply only dismisses the dialog. Type 1 means no update is needed; any
				// other type goes to dialogShow, where 2 is optional and the rest are required.
				if (response != null) {
					if (response.upgrade_info.getType() == 1) {
						ToastUtil.showToast("现在已是最新的版本", 200);
					} else {
						dialogShow(response);
					}
				}
			}
		};

		// The TypeToken subclass preserves ApiResponse<VersionUpdateResponse> at runtime so Gson
		// can parse the reply.
		VersionUpdateRequest request = new VersionUpdateRequest(listener, error,
				new TypeToken<ApiResponse<VersionUpdateResponse>>() {

				}.getType());
		// The dialog is shown just before sending, so it is open when either listener dismisses
		// it.
		dialog.getDialog().show();
		HttpRequestSender.getInstance().send(request);

	}

	/**
	 * Server type 2 opens UpgradeActivity as OPTIONAL. Every other type that reaches here opens it
	 * as REQUIRED.
	 */
	private void dialogShow(VersionUpdateResponse response) {
		// The url and description are passed to UpgradeActivity unchanged.
		String url = response.upgrade_info.getUrl();
		String des = response.upgrade_info.getDescription();
		if (response.upgrade_info.getType() == 2) {
			UpgradeActivity.show(this, url, des, UpgradeActivity.OPTIONAL);
		} else {
			UpgradeActivity.show(this, url, des, UpgradeActivity.REQUIRED);
		}
	}

}
