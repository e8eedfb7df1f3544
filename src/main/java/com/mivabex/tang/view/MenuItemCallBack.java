/*
 * Builds a view for a CustomMenuItem and also receives click events.
 */
package com.mivabex.tang.view;

import android.view.LayoutInflater;
import android.view.View;

public interface MenuItemCallBack extends View.OnClickListener{
	
	public View Obtain(CustomMenuItem item,LayoutInflater inflator);

}
