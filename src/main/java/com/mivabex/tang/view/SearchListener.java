/*
 * Callbacks for a submitted search keyword and for a cancel button press.
 */
package com.mivabex.tang.view;

import android.view.View;

public interface SearchListener{

	public void onSearchResult(String keyword);

	public void onCancel(View button);
}
