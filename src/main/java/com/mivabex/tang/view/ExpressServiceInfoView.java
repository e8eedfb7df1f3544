/*
 * Shows a fixed-height table made of a title row plus one row per ExpressSeviceInfoModel, with
 * grey separator lines between rows. initData copies the models and rebuilds the children, and
 * onLayout stacks the children in equal ITEM_HIGHT bands. onDraw reads the same copied list to
 * place the lines, so the list and the child views must change together through initData.
 */
package com.mivabex.tang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivabex.tang.R;
import com.mivabex.tang.data.ExpressSeviceInfoModel;

import common.utils.AppUtils;
import common.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class ExpressServiceInfoView extends LinearLayout {

	LayoutInflater mLayoutInflater;
	List<ExpressSeviceInfoModel> datas = new ArrayList<ExpressSeviceInfoModel>();
	private final int ITEM_HIGHT = AppUtils.dip2px(35);
	Paint paint;

	public ExpressServiceInfoView(Context context) {
		super(context);
		this.mLayoutInflater = LayoutInflater.from(context);
		setOrientation(LinearLayout.VERTICAL);
		// A LinearLayout, being a ViewGroup, skips onDraw unless this is cleared, and the
		// separators are drawn in onDraw.
		setWillNotDraw(false);
		paint = new Paint();
		paint.setColor(Color.parseColor("#aba6a6"));
		paint.setAntiAlias(true);
	}

	public ExpressServiceInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mLayoutInflater = LayoutInflater.from(context);
		setOrientation(LinearLayout.VERTICAL);
		setWillNotDraw(false);
		paint = new Paint();
		paint.setColor(Color.parseColor("#aba6a6"));
		paint.setAntiAlias(true);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			// Each child gets a band of exactly ITEM_HIGHT whatever its measured height; child 2,
			// for example, spans 2*ITEM_HIGHT to 3*ITEM_HIGHT.
			v.layout(0, ITEM_HIGHT * i, getMeasuredWidth(),
					ITEM_HIGHT*(i+1));
		}

	}

	public void initData(List<ExpressSeviceInfoModel> datas) {
		// The models are copied into this view's own list, so later edits to the caller's list do
		// not reach onDraw.
		this.datas.clear();
		this.datas.addAll(datas);
		removeAllViews();
		View titleView = mLayoutInflater.inflate(
				R.layout.express_service_info_title, null);
		addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT,
				ITEM_HIGHT));
		int count = this.datas.size();
		for (int i = 0; i < count; i++) {
			View item = mLayoutInflater.inflate(
					R.layout.express_service_info_item, null);
			TextView title = (TextView) item.findViewById(R.id.item_title);
			TextView content = (TextView) item.findViewById(R.id.item_content);
			title.setText(this.datas.get(i).name);
			content.setText(this.datas.get(i).content);
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT,
					ITEM_HIGHT));
		}
		DebugLog.v("view", "===============w:" + getMeasuredWidth() + " h:"
				+ ITEM_HIGHT);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		int count = datas.size();
		if (count > 0) {
			// Line i sits at the bottom edge of row i. With 2 models, lines fall under the title
			// and under the first item, and the last row gets none.
			for (int i = 0; i < count; i++) {
				canvas.drawLine(0, ITEM_HIGHT * (i+1) -0.5f, getMeasuredWidth(),
						ITEM_HIGHT * (i+1) + 0.5f, paint);
			}
		}

	}

}
