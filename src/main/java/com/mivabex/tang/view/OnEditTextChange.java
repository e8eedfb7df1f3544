/*
 * Callback that is handed an EditText when an edit change is reported.
 */
package com.mivabex.tang.view;

import android.widget.EditText;

public interface OnEditTextChange {

	public void onEditChange(EditText editText);
}
