/*
 * Lets a fragment ask its host activity to hide it and show the other main fragment.
 */
package com.mivabex.tang.ui.main;

import com.mivabex.tang.ui.BaseFragment;

public interface IFragmentCallback {
	
	public void switchFragment(BaseFragment currentFragment);

}
