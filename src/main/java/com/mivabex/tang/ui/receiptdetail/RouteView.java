/*
 * Wraps one route entry of the receipt detail screen. The constructor looks up the connector
 * lines, icon, texts and divider once. Callers then toggle the lines and divider to match the
 * entry's place in the route, color the current entry with setCurrent, and fill the text with
 * setContent, which renders the message as HTML.
 */
package com.mivabex.tang.ui.receiptdetail;

import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivabex.tang.R;

/**
 * 详情物流路由view
 * 
 */
public class RouteView {

	private View rootView;
	private View linkTop;
	private View linkBottom;
	private ImageView routeIcon;
	private TextView routeName;
	private TextView routeTime;
	private View routeDivider;

	public RouteView(View root) {
		rootView = root;
		linkTop = root.findViewById(R.id.link_top);
		linkBottom = root.findViewById(R.id.link_bottom);
		routeIcon = (ImageView) root.findViewById(R.id.route_icon);
		routeName = (TextView) root.findViewById(R.id.route_name);
		routeTime = (TextView) root.findViewById(R.id.route_time);
		routeDivider = root.findViewById(R.id.route_item_divider);
		// LinkMovementMethod makes links in the HTML message clickable.
		routeName.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void setTopLink() {
		linkTop.setVisibility(View.VISIBLE);
	}
	
	public void setBottomLink() {
		linkBottom.setVisibility(View.VISIBLE);
	}
	
	public void hideBottomLink() {
		linkBottom.setVisibility(View.GONE);
	}
	
	/**
	 * INVISIBLE keeps the divider's space, so the row height does not change, unlike GONE.
	 */
	public void hideDivider() {
		this.routeDivider.setVisibility(View.INVISIBLE);
	}

	/**
	 * The current step is colored pink for the sender side and blue for the receiver side, on both
	 * the message and the time.
	 */
	public void setCurrent(boolean isSender) {
		if (isSender) {
			routeIcon.setBackgroundResource(R.drawable.sender_current_route_icon_bg);
			routeName.setTextColor(Color.parseColor("#ff2b65"));
			routeTime.setTextColor(Color.parseColor("#ff2b65"));
		} else {
			routeIcon.setBackgroundResource(R.drawable.receiver_current_route_icon_bg);
			routeName.setTextColor(Color.parseColor("#44b8ed"));
			routeTime.setTextColor(Color.parseColor("#44b8ed"));
		}
	}
	
	public void setContent(String msg, String time){
		Spanned message = null;
		// Any exception while parsing leaves message null, and the row then shows empty text.
		try {
			message = Html.fromHtml(msg);
		} catch (Exception e) {
		}
		
		if (message != null) {
			routeName.setText(message);
		} else {
			routeName.setText("");
		}
		routeTime.setText(time);
	}

	public View getRootView() {
		return rootView;
	}
}
