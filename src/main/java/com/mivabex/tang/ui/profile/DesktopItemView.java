/*
 * Wraps an inflated item view with an icon and a title, and swaps the icon background between a
 * normal and a selected drawable as touches arrive. setOnclickListener installs a touch listener
 * that takes the place of plain click handling. A press shows the selected drawable, and a release
 * restores the normal one, calling the listener only when the finger lifts inside the view.
 */
package com.mivabex.tang.ui.profile;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivabex.tang.R;

public class DesktopItemView {
	private View rootView;
	private ImageView icon;
	private TextView title;
	private int resIdNormal;
	private int resIdSelected;

	@SuppressWarnings("deprecation")
	public DesktopItemView(View view, int normalResId, int selectedResId, String text) {
		rootView = view;
		icon = (ImageView) rootView.findViewById(R.id.item_icon);
		title = (TextView) rootView.findViewById(R.id.item_title);
		title.setText(text);

		resIdNormal = normalResId;
		resIdSelected = selectedResId;
		icon.setBackgroundResource(normalResId);

	}

	public View getView() {
		return rootView;
	}

	public void setOnclickListener(final View.OnClickListener listener) {

		rootView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:

					icon.setBackgroundResource(resIdNormal);

					// A release outside the item aborts the press.
					if (event.getX() >= 0 && event.getX() < v.getWidth()
							&& event.getY() >= 0 && event.getY() < v.getHeight()) {
						listener.onClick(v);
					}
					break;
				case MotionEvent.ACTION_DOWN:
					icon.setBackgroundResource(resIdSelected);
					break;
				case MotionEvent.ACTION_CANCEL:
					icon.setBackgroundResource(resIdNormal);
					break;
				// Any other action, such as a move, keeps the selected drawable even after the
				// finger leaves the view. Only up or cancel restore the normal one.
				default:
					icon.setBackgroundResource(resIdSelected);
				}

				// Returning true consumes every event, so the view's own click handling never
				// runs.
				return true;
			}
		});

	}
}
