/*
 * Base class for fragment screens. It only marks the app active in onResume. It has no finish
 * receiver, so the action_finish broadcast does not close these screens.
 */
package com.mivabex.tang.ui;

import android.support.v4.app.FragmentActivity;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.view.CustomTitleLayout;

/**
 * Base of the activities that host support fragments. Each subclass that has a title bar assigns
 * title from R.id.title.
 */
public class BaseFragmentActivity extends FragmentActivity {

	protected CustomTitleLayout title;

	@Override
	protected void onResume() {
		super.onResume();
		// As in BaseActivity: the twin of MainActivity.onStop, which clears the flag.
		AppEnv.setActive(true);
	}
}
