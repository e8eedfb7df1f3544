/*
 * Callback that reports a view together with its new checked state.
 */
package com.mivabex.tang.view;

import android.view.View;

public interface OnLayoutCheckedChangerListener {

	public void onCheckedChanged(View button,boolean isChecked);
}
