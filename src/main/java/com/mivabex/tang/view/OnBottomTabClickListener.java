/*
 * Callback that receives the index of a clicked bottom tab item.
 */
package com.mivabex.tang.view;

public interface OnBottomTabClickListener {

	public void onTabItemClick(int index);
}
