package com.mivabex.tang.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.R;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.view.CustomTitleLayout;

/**
 * 关于: the app's name and version.
 */
public class AboutActivity extends BaseActivity {

	public static void show(Context context) {
		Intent intent = new Intent(context, AboutActivity.class);
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	private TextView versionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_layout);
		initView();
	}

	private void initView() {
		title = (CustomTitleLayout) findViewById(R.id.title);
		title.setLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		versionText = (TextView) findViewById(R.id.version_text);
		// The version name comes from the PackageManager, shown with a leading "V" as in SettingActivity.
		versionText.setText(getString(R.string.app_name) + " V" + AppEnv.getVersionName());
	}
}
