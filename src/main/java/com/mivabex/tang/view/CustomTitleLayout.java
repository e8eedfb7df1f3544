/*
 * A title bar with a normal mode and a search mode, each a sub-layout of the inflated title
 * layout, switched by showSearch and hideSearch. init reads the title and the left and right
 * button text and backgrounds from XML attributes, then applies them through the same public
 * setters callers use. The click-listener setters only attach to views that are already visible,
 * so a button must be shown, by attributes or a setter, before its listener is set. In search
 * mode, the SearchListener passed to showSearch receives the typed text on the keyboard's search
 * action and the edit box on cancel.
 */
package com.mivabex.tang.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;

/**
 * 自定义头部
 *
 */
public class CustomTitleLayout extends FrameLayout implements
		TextView.OnEditorActionListener {
	private View mRightLayout;
	private TextView mMidTextView;
	private Button mLeftButton, mRightButton;
	private LinearLayout mMidLayout;
	private LayoutInflater mLayoutInflater;
	private ImageView mRightImg;

	private View mCustomLayout;// 正常模式
	private View mSearchLayout;// 搜索模式

	private EditText mSearchEditText;
	private TextView mSearchCancel;

	private SearchListener mSearchCancelListener;
	private TextView newMessage;

	private View root_view;
	private View headLayout;
	private CircleImageView mHead;
	private View newHint;

	public CustomTitleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public CustomTitleLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		mLayoutInflater = LayoutInflater.from(context);
		View view = mLayoutInflater.inflate(R.layout.custom_title_layout, null);
		root_view = view.findViewById(R.id.root_view);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomTitleLayout, defStyle, 0);

		mMidTextView = (TextView) view.findViewById(R.id.title_mid_textview);

		mLeftButton = (Button) view.findViewById(R.id.title_left_button);
		mRightButton = (Button) view.findViewById(R.id.title_right_button);

		mCustomLayout = view.findViewById(R.id.custom_layout);
		mSearchLayout = view.findViewById(R.id.search_layout);
		mMidLayout = (LinearLayout) view.findViewById(R.id.title_mid_layout);
		mSearchEditText = (EditText) view.findViewById(R.id.search_edit);
		mSearchEditText.setOnEditorActionListener(this);
		mSearchCancel = (TextView) view.findViewById(R.id.search_cancel);
		newHint = view.findViewById(R.id.new_hint);
		mHead = (CircleImageView) view.findViewById(R.id.head);
		headLayout = view.findViewById(R.id.title_head_layout);

		newMessage = (TextView) view.findViewById(R.id.new_message);

		mRightLayout = view.findViewById(R.id.title_right_layout);
		mRightImg = ((ImageView) view.findViewById(R.id.title_right_img));

		// Attributes are read by position within the CustomTitleLayout styleable: 0 is the title,
		// 1 the right text, 2 the left text, 3 the left background and 4 the right background, as
		// used below. Reordering the declared attributes would shift these.
		String title = a.getString(0);
		Drawable leftBg = a
				.getDrawable(3);
		String leftText = a.getString(2);

		Drawable rightBg = a
				.getDrawable(4);
		String rightText = a.getString(1);
		// Every value is read before recycle, after which the TypedArray must not be used.
		a.recycle();

		setMidText(title);
		setLeftButton(leftBg, leftText);
		setRightButton(rightBg, rightText);
		// The setters above run before the inflated tree is added as this layout's child.
		addView(view);
	}

	/**
	 * 左按钮事件
	 * 
	 * @param listener
	 */
	public void setLeftClickListener(OnClickListener listener) {
		// A button that becomes visible later gets no listener from this call, so call it after
		// setLeftButton or setLeftButtonVisble.
		if (mLeftButton.getVisibility() == View.VISIBLE) {
			mLeftButton.setOnClickListener(listener);
		}
	}

	/**
	 * 右按钮事件
	 * 
	 * @param listener
	 */
	public void setRightClickListener(OnClickListener listener) {
		if (mRightButton.getVisibility() == View.VISIBLE) {
			mRightButton.setOnClickListener(listener);
		}
		// The two checks are separate, so the listener goes on whichever of the text button and
		// the image is visible, or on both.
		if (mRightImg.getVisibility() == View.VISIBLE) {
			mRightImg.setOnClickListener(listener);
		}
	}

	public void showHead() {
		// 显示头像的时候, 左边的按钮不显示
		headLayout.setVisibility(View.VISIBLE);
		// With the head shown the left button is gone, so a later setLeftClickListener attaches
		// nothing.
		mLeftButton.setVisibility(View.GONE);
	}

	public CircleImageView getHeadView() {
		return mHead;
	}

	public TextView getNewMessageView() {
		return newMessage;
	}

	public View getHeadLayout() {
		return headLayout;
	}

	public void showNotifacitonHint(boolean isShow) {
		newHint.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	public void setMidClickListener(OnClickListener listener) {
		if (mMidTextView.getVisibility() == View.VISIBLE) {
			mMidTextView.setOnClickListener(listener);
		}
	}

	/**
	 * 设置左按钮样式以及文字
	 * 
	 * @param leftBg
	 * @param leftText
	 */
	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	public void setLeftButton(Drawable leftBg, String leftText) {
		// Either a background or non-empty text shows the button; with neither, its visibility is
		// left as it was.
		if (leftBg != null) {
			mLeftButton.setVisibility(View.VISIBLE);
			mLeftButton
					.setBackgroundDrawable(leftBg);
		}
		if (!TextUtils.isEmpty(leftText)) {
			mLeftButton.setVisibility(View.VISIBLE);
			mLeftButton.setText(leftText);
		}
	}

	/**
	 * 设置右按钮样式以及文字
	 * 
	 * @param rightBg
	 * @param rightText
	 */
	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	public void setRightButton(Drawable rightBg, String rightText) {
		// The image and the text button are shown one at a time. Given both a background and text
		// such as "Save", the text check runs last, so the button shows "Save" and the image is
		// hidden even though it received the background.
		if (rightBg != null) {
			mRightButton.setVisibility(View.GONE);
			mRightImg.setVisibility(View.VISIBLE);
			mRightImg.setBackground(rightBg);
		}
		if (!TextUtils.isEmpty(rightText)) {
			mRightButton.setVisibility(View.VISIBLE);
			mRightImg.setVisibility(View.GONE);
			mRightButton.setText(rightText);
		}
	}

	/**
	 * 设置标题文字
	 * 
	 * @param title
	 */
	public void setMidText(String title) {
		// An empty or null title changes nothing, keeping any earlier text and visibility.
		if (!TextUtils.isEmpty(title)) {
			mMidTextView.setVisibility(View.VISIBLE);
			mMidTextView.setText(title);
		}
	}

	public void setRightButtonEnable(boolean enable) {
		mRightButton.setEnabled(enable);
	}

	/**
	 * 左边按钮是否显示
	 * 
	 * @param isVisable
	 */
	public void setLeftButtonVisble(boolean isVisable) {
		if (isVisable) {
			mLeftButton.setVisibility(View.VISIBLE);
		} else {
			mLeftButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the text button only, not the image used when a right background is set.
	 */
	public View getRightView() {
		return mRightButton;
	}

	public View getRightLayout() {
		return mRightLayout;
	}

	public View getLeftLayout() {
		return mLeftButton;
	}

	/**
	 * 显示搜索模式
	 * 
	 */
	public void showSearch(SearchListener searchListener) {
		// The listener is kept until the next showSearch, and hideSearch notifies it each time it
		// runs.
		mSearchCancelListener = searchListener;
		mSearchLayout.setVisibility(View.VISIBLE);
		mCustomLayout.setVisibility(View.GONE);
		mSearchEditText.requestFocus();
		// Focus is requested first so the keyboard opens on the search box.
		MainApplication.mInputMethodManager.showSoftInput(mSearchEditText, 0);
		mSearchCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSearch();
			}
		});
	}

	/**
	 * 隐藏搜索模式
	 */
	public void hideSearch() {
		mSearchLayout.setVisibility(View.GONE);
		mCustomLayout.setVisibility(View.VISIBLE);
		// onCancel fires whenever hideSearch runs, including when search mode was never shown.
		if (mSearchCancelListener != null) {
			mSearchCancelListener.onCancel(mSearchEditText);
		}
	}

	/**
	 * 是否是搜索模式
	 * 
	 * @return
	 */
	public boolean isSearchState() {
		// INVISIBLE counts as search mode; only GONE does not.
		return mSearchLayout.getVisibility() != View.GONE;
	}

	/**
	 * 搜索监听事件
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_SEARCH:
			if (mSearchCancelListener != null) {
				mSearchCancelListener.onSearchResult(mSearchEditText.getText()
						.toString());
			}
			break;
		default:
			break;
		}
		// Returning true marks every editor action as handled, including actions other than
		// search, so the editor's default handling of them does not run.
		return true;
	}

	public LinearLayout getMidLayout() {
		return mMidLayout;
	}

}
