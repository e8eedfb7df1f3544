/*
 * Backs the notification centre list with a private copy of the rows. setData replaces the copy
 * and redraws. getView reuses one NoiticationItemViewHolder per recycled row view and rebinds it
 * to the row at that position. The holder chooses the sender or receiver icon, dims read rows and
 * disables taps on type 1 rows. A tap opens the receipt detail, marks the row read in the database
 * and in memory, and redraws.
 */
package com.mivabex.tang.notification;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.db.dao.MivabexNotificationDaoHelper;
import com.mivabex.tang.db.table.MivabexNotification;
import com.mivabex.tang.report.ReportCode;
import com.mivabex.tang.report.ReportManager;
import com.mivabex.tang.ui.receiptdetail.ReceiptDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class NotificationListAdapter extends BaseAdapter {

    List<MivabexNotification> dataList = new ArrayList<MivabexNotification>();

    private Context context;

    public NotificationListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Clears, then copies, so later changes to the caller's list do not reach the adapter.
     * getData, however, returns this live list.
     */
    public void setData(List<MivabexNotification> list) {
        dataList.clear();
        dataList.addAll(list);
        notifyDataSetChanged();
    }

    public List<MivabexNotification> getData() {
        return dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }


    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id identifies a row only until the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoiticationItemViewHolder holder;
        if (convertView == null) {
            convertView = MainApplication.mLayoutInflater.inflate(R.layout.notification_item_layout, null);
            holder = new NoiticationItemViewHolder();
            holder.company = (TextView) convertView.findViewById(R.id.notification_company);
            holder.message = (TextView) convertView.findViewById(R.id.notification_message);
            holder.icon = (ImageView) convertView.findViewById(R.id.notification_icon);
            holder.rootView = convertView;
            convertView.setTag(holder);
        } else {
            holder = (NoiticationItemViewHolder) convertView.getTag();
        }
        holder.setModel(dataList.get(position));
        holder.warp();
        // The view id is overwritten with the position on every bind, since recycled views move
        // between positions.
        convertView.setId(position);
        return convertView;
    }

    public class NoiticationItemViewHolder implements View.OnClickListener {

        TextView company;
        TextView message;
        ImageView icon;
        View rootView;
        MivabexNotification model;

        /**
         * Sets icon, text, colours and clickability on every bind, because a recycled view still
         * carries the previous row's state.
         */
        public void warp() {
            if (model.is_sender == 1) {
                icon.setImageResource(R.drawable.sender_icon);
            } else {
                icon.setImageResource(R.drawable.receiver_icon);
            }
            message.setText(model.message);
            company.setText(model.company);
            if (model.has_read == 1) {
                // Read rows draw the icon at half alpha and use different text colours; unread
                // rows restore full alpha, so no dimming survives recycling.
                icon.setAlpha(0.5f);
                message.setTextColor(Color.parseColor("#d5d1d1"));
                company.setTextColor(Color.parseColor("#d5d1d1"));
            } else {
                icon.setAlpha(1.0f);
                message.setTextColor(Color.parseColor("#525020"));
                company.setTextColor(Color.parseColor("#d7d0d0"));
            }
            rootView.setOnClickListener(this);
            // This check must stay after setOnClickListener, which makes the view clickable again;
            // type 1 rows then have taps turned back off.
            if (model.type == 1) {
                //不可点击
                rootView.setClickable(false);
            } else {
                rootView.setClickable(true);
            }
        }

        public void setModel(MivabexNotification model) {
            this.model = model;
        }

        @Override
        public void onClick(View v) {
            ReportManager.getInstance().addBehavior(ReportCode.MENU_NOTIFICATION_CLICK);
            ReceiptDetailActivity.show(context, model.order_id);
            // Rows are marked read by their time. The in-memory flag is set as well, so the redraw
            // dims the row without reloading from the database.
            MivabexNotificationDaoHelper.getInstance().updateHasRead(model.time);
            model.has_read = 1;
            notifyDataSetChanged();
        }
    }
}
