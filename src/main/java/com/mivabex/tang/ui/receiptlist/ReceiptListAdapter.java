/*
 * Adapts receipt records into list rows showing mail number, status text, identity icon,
 * unread-message badge and an optional chat hint overlay. initData copies the records and records
 * in hintPosition the first row that can chat. A row can chat when its status is 0, its identity
 * is "SENDER" and it has a postman with a name. getView creates or reuses a ReciptItemViewHolder
 * and calls warp, which resets and rebinds every widget because rows are recycled. setCode stores
 * a code that goes to the detail screen; when the code is non-empty, opening a row also finishes
 * the host activity.
 */
package com.mivabex.tang.ui.receiptlist;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.R;
import com.mivabex.tang.data.RECEIPT_TYPE;
import com.mivabex.tang.data.ReceiptModel;
import com.mivabex.tang.ui.chat.ChatActivity;
import com.mivabex.tang.ui.chat.UnreadMessageManager;
import com.mivabex.tang.ui.receiptdetail.ReceiptDetailActivity;
import com.mivabex.tang.view.CircleImageView;

import common.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class ReceiptListAdapter extends BaseAdapter {

	List<ReceiptModel> dataList = new ArrayList<ReceiptModel>();

	private RECEIPT_TYPE type;

	Activity context;

	/**
	 * “接单”的item里面会显示“接单提示”的位置
	 */
	private int hintPosition = -1;

	public ReceiptListAdapter(Activity context, RECEIPT_TYPE type) {
		this.type = type;
		this.context = context;
		mLayoutInflater = LayoutInflater.from(context);

	}

	private String code;

	public void setCode(String code) {
		// null or empty code means a row tap opens the detail screen and keeps this activity open.
		this.code = code; // 可用为空
	}

	/**
	 * data must not be null, since ArrayList.addAll throws on null.
	 */
	public void initData(List<ReceiptModel> data) {
		this.dataList.clear();
		this.dataList.addAll(data);
		int count = this.dataList.size();
		for (int i = 0; i < count; i++) {
			ReceiptModel model = this.dataList.get(i);
			// Example: rows with statuses 1, 0 and 0, where both status-0 rows are SENDER with a
			// named postman, give hintPosition 1. The loop stops at the first match.
			if (model.getStatus() == 0 && "SENDER".equals(model.getIdentity())
					&& model.getPostman_info() != null
					&& !TextUtils.isEmpty(model.getPostman_info().getName())) {
				hintPosition = i;
				break;
			}
		}

		this.notifyDataSetChanged();
	}

	public int getCount() {

		return this.dataList.size();
	}

	public Object getItem(int position) {

		return dataList.get(position);
	}

	public long getItemId(int position) {

		return position;
	}

	LayoutInflater mLayoutInflater;

	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ReciptItemViewHolder holder;
		if (v == null) {

			v = mLayoutInflater.inflate(R.layout.receip_list_item_layout, null);
			// A new holder gets its position and model here. A reused one has both replaced in the
			// else branch, so warp always sees the row it is drawing.
			holder = new ReciptItemViewHolder(position, dataList.get(position));
			holder.head = (CircleImageView) v.findViewById(R.id.receipt_head);
			holder.num = (TextView) v.findViewById(R.id.num);
			holder.status = (TextView) v.findViewById(R.id.status);
			holder.icon = (ImageView) v.findViewById(R.id.icon);
			holder.newMessage = (TextView) v.findViewById(R.id.new_message);
			holder.chatHint = (ImageView) v.findViewById(R.id.chat_hint_bg);
			holder.layout = v;
			v.setTag(holder);
		} else {
			holder = (ReciptItemViewHolder) v.getTag();
			holder.setModel(dataList.get(position));
			holder.position = position;
		}

		holder.warp();
		// Each row view's id is set to its position.
		v.setId(position);
		DebugLog.v("view", "====" + position + " v:" + v.getId());
		return v;
	}

	class ReciptItemViewHolder {

		ReceiptModel model;
		private int position;

		public void setModel(ReceiptModel model) {
			this.model = model;
		}

		public ReciptItemViewHolder(int position, ReceiptModel model) {
			this.model = model;
			this.position = position;
		}

		public CircleImageView head;
		public TextView num;
		public TextView status;
		public ImageView icon;
		public TextView newMessage;
		public ImageView chatHint;
		public View layout;

		public void warp() {
			num.setText("运单号:" + model.getMail_num());

			String state = null;
			// Status 0 reads as waiting for pickup when a postman is named, otherwise waiting for
			// acceptance. Statuses 1 to 5 read as in transit, out for delivery, signed, exception
			// and cancelled. Any other value leaves state null, so the status text is set to null.
			switch (model.getStatus()) {
			case 0:
				if (model.getPostman_info() != null
						&& !TextUtils.isEmpty(model.getPostman_info()
								.getName())) {
					state = "等待取件";
				} else {
					state = "等待接单";
				}

				break;
			case 1:
				state = "在途中";
				break;
			case 2:
				state = "派送中";
				break;
			case 3:
				state = "已签收";
				break;
			case 4:
				state = "异常件";
				break;
			case 5:
				state = "已取消";
				break;
			default:
				break;
			}

			head.setImageResource(R.drawable.sf_logo);

			// An empty or missing identity shows the sender icon; any non-empty value other than
			// "SENDER" shows the receiver icon.
			if (!TextUtils.isEmpty(model.getIdentity())) {
				if (model.getIdentity().equals("SENDER")) {
					icon.setBackgroundResource(R.drawable.sender_icon);
				} else {
					icon.setBackgroundResource(R.drawable.receiver_icon);
				}
			} else {
				icon.setBackgroundResource(R.drawable.sender_icon);
			}

			status.setText(state);

			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The detail screen receives the record id and the stored code.
					ReceiptDetailActivity.show(context, model.getId(), code);
					if (!TextUtils.isEmpty(code)) {
						context.finish();
					}
				}
			});

			// The badge, hint and row clickability are reset first because a recycled view may
			// still show another row's state.
			newMessage.setVisibility(View.GONE);
			chatHint.setVisibility(View.GONE);
			layout.setClickable(true);

			// Same test as in initData: only chat-capable rows get the unread badge, the chat hint
			// and a head that opens the chat.
			if (model.getStatus() == 0
					&& "SENDER".equals(model.getIdentity())
					&& model.getPostman_info() != null
					&& !TextUtils
							.isEmpty(model.getPostman_info().getName())) {

				// 该运单的未读消息
				int count = UnreadMessageManager.getInstance().getUnreadCount(
						model.getId());
				if (count > 0) {
					newMessage.setVisibility(View.VISIBLE);
					newMessage.setText(count + "");
				}

				DebugLog.v("show", "===hintPosition:" + hintPosition
						+ " position:" + position);
				// The hint appears only on the hintPosition row and only while
				// AppEnv.isShowChatHint() holds. The row is made unclickable so the overlay takes
				// the first tap. Tapping the overlay restores clicks, hides it and calls
				// AppEnv.setIsShowChatHint().
				if (AppEnv.isShowChatHint() && hintPosition == position) {
					layout.setClickable(false);
					chatHint.setVisibility(View.VISIBLE);
					chatHint.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							layout.setClickable(true);
							chatHint.setVisibility(View.GONE);
							AppEnv.setIsShowChatHint();
						}
					});

				}
				head.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opening the chat from the head also dismisses a showing hint through the
						// same AppEnv call, then starts ChatActivity for this record.
						if (AppEnv.isShowChatHint()) {
							AppEnv.setIsShowChatHint();
							chatHint.setVisibility(View.GONE);
						}
						ChatActivity.show(context, model.getId());
					}
				});
			} else {
				// A no-op listener replaces any chat listener left on a recycled view.
				head.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 这里不处理事件
					}
				});
			}

			// Signed receipts, status 3, are greyed out and their icon drawn at half opacity; all
			// others use normal colors and full opacity.
			if (model.getStatus() == 3) {
				// 单号、已签收
				status.setTextColor(Color.parseColor("#d5d1d1"));
				num.setTextColor(Color.parseColor("#d5d1d1"));
				icon.setAlpha(0.5f);
			} else {
				status.setTextColor(Color.parseColor("#44b8ed"));
				num.setTextColor(Color.parseColor("#aba6a6"));
				icon.setAlpha(1.0f);
			}
		}

	}

}
