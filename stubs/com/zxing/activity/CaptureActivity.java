/*
 * Stand-in for the ZXing barcode scanner's CaptureActivity: instead of reading a code with the
 * camera, the code is typed into a text field. The button returns it as the result extra "message"
 * (RESULT_OK); Back cancels.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

	public static final String EXTRA_MODE = "mode";
	public static final String EXTRA_MESSAGE = "message";

	public static void show(Activity activity, int requestCode, int mode) {
		Intent intent = new Intent(activity, CaptureActivity.class);
		intent.putExtra(EXTRA_MODE, mode);
		activity.startActivityForResult(intent, requestCode);
	}

	private EditText codeEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		codeEdit = new EditText(this);
		codeEdit.setHint("输入条码内容");
		codeEdit.setSingleLine(true);
		root.addView(codeEdit, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button okButton = new Button(this);
		okButton.setText("确定");
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra(EXTRA_MESSAGE, codeEdit.getText().toString().trim());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		root.addView(okButton, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}
}
