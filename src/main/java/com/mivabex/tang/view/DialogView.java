/*
 * Wraps an already-inflated dialog layout: the constructor looks up its buttons and content text
 * and shows either the single button or the two-button row. Callers then attach click listeners,
 * button captions and HTML content through the setters. The view hierarchy stays with the caller;
 * this class only holds references to its children.
 */
package com.mivabex.tang.view;

import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivabex.tang.R;

public class DialogView {

	private View rootView;
	private View twoButtonLayout;
	private Button singleButton;
	private Button okButton;
	private Button cancelButton;
	private TextView contentText;

	public interface TYPE{
		int TYPE_SINGLE_BUTTON = 1;
		int TYPE_TWO_BUTTON = 2;
	}

	public DialogView(View view, int type) {
		this.rootView = view;
		twoButtonLayout = rootView.findViewById(R.id.two_button_layout);
		singleButton = (Button) rootView.findViewById(R.id.sinle_button);
		okButton = (Button) rootView.findViewById(R.id.button_ok);
		cancelButton = (Button) rootView.findViewById(R.id.button_cancel);
		contentText = (TextView) rootView.findViewById(R.id.content);
		// Only TYPE_SINGLE_BUTTON picks the single button; any other value, not just
		// TYPE_TWO_BUTTON, shows the ok/cancel row.
		if(type == TYPE.TYPE_SINGLE_BUTTON){
			singleButton.setVisibility(View.VISIBLE);
			twoButtonLayout.setVisibility(View.GONE);
		}else{
			singleButton.setVisibility(View.GONE);
			twoButtonLayout.setVisibility(View.VISIBLE);
		}
		// Lets links produced by Html.fromHtml in setContent respond to taps.
		contentText.setMovementMethod(LinkMovementMethod.getInstance());
		
	}

	public void setOkListener(View.OnClickListener ok) {
		okButton.setOnClickListener(ok);
	}

	public void setCancleListener(View.OnClickListener cancle) {
		cancelButton.setOnClickListener(cancle);
	}
	
	public void setSingleListener(View.OnClickListener single) {
		singleButton.setOnClickListener(single);
	}
	
	public void setSingleButtonText(String single) {
		singleButton.setText(single);
	}
	
	/**
	 * A null or empty caption leaves that button's current text in place.
	 */
	public void setTwoButtonText(String ok, String cancle) {
		if (!TextUtils.isEmpty(ok)) {
			okButton.setText(ok);
		}
		if (!TextUtils.isEmpty(cancle)) {
			cancelButton.setText(cancle);
		}

	}


	public void setContent(String content) {
		try {
			// If HTML parsing throws, the raw string is shown unformatted instead.
			contentText.setText(Html.fromHtml(content));
		} catch (Exception e) {
			contentText.setText(content);
		}

	}

}
