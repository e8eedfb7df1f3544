/*
 * Base model whose obtainView supplies a row view; here it returns null.
 */
package com.mivabex.tang.view;

import android.view.View;

public class ItemModel {
	public View obtainView(){
		return null;
	}
}
