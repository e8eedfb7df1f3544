/*
 * Screen that lists stored notifications newest first. It implements IListLoadListener: a
 * pull-down reloads the first page through MivabexNotificationManager, and scrolling to the end
 * appends the next page, using the time of the oldest listed row as the cursor. Only the
 * local-load callbacks do work. Clearing deletes every stored row, empties the list, then asks
 * DbOpHandlerThread for the unread count; the reply arrives on mHandler and is rebroadcast so the
 * unread indicator can update. Resuming the screen cancels all posted notifications.
 */
package com.mivabex.tang.notification;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;
import com.mivabex.tang.data.IListLoadListener;
import com.mivabex.tang.db.dao.MivabexNotificationDaoHelper;
import com.mivabex.tang.db.table.MivabexNotification;
import com.mivabex.tang.report.ReportCode;
import com.mivabex.tang.report.ReportManager;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.view.CustomAlertDialog;
import com.mivabex.tang.view.CustomTitleLayout;

import common.view.pullrefresh.PullToRefreshBase;
import common.view.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificaitonCentreActivity extends BaseActivity implements IListLoadListener<List<MivabexNotification>> {

    private ListView mListView;
    private PullToRefreshListView mPullListView;
    private NotificationListAdapter adapter;

    public static void show(Context context) {
        Intent intent = new Intent(context, NotificaitonCentreActivity.class);
        // A context that is not an Activity cannot start an activity unless FLAG_ACTIVITY_NEW_TASK
        // is set.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_centre_layout);
        initView();
        initData();

        ReportManager.getInstance().addBehavior(ReportCode.MENU_NOTIFICATION_CENTRY_ACTIVITY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //消除所有的推送
        MainApplication.notificationManager.cancelAll();
    }

    private void initView() {
        title = (CustomTitleLayout) findViewById(R.id.title);
        // The clear button stays off until a load returns at least one row.
        title.setRightButtonEnable(false);
        mPullListView = (PullToRefreshListView) findViewById(R.id.list_view);
        // Pull-up gestures are off, but scroll loading is on, so reaching the end of the list
        // triggers onPullUpToRefresh.
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(true);
        mListView = mPullListView.getRefreshableView();
        mListView.setDivider(MainApplication.getContext().getResources().getDrawable(R.drawable.list_divider_bg));
        mListView.setFooterDividersEnabled(false);
        mListView.setDividerHeight(1);
        mListView.setVerticalScrollBarEnabled(false);
        TextView emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setText("通知中心列表为空");
        mListView.setEmptyView(findViewById(R.id.empty_view));
        adapter = new NotificationListAdapter(this);
        mListView.setAdapter(adapter);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                MivabexNotificationManager.getInstance().getNotifcationListFromLocal(NotificaitonCentreActivity.this, -1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // getLastId returns -1 when the list is empty, and the manager then treats this as
                // a fresh load.
                MivabexNotificationManager.getInstance().getNotifcationListFromLocal(NotificaitonCentreActivity.this, getLastId());
            }
        });
        title.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CustomAlertDialog(NotificaitonCentreActivity.this).setTitle("确认").setMessage("消息清空后将不能恢复，请确认是否清空？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ReportManager.getInstance().addBehavior(ReportCode.MENU_NOTIFICATION_CLEAR);
                                doClear();
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });
    }

    /**
     * Deletes rows on the calling thread and empties the list. It then queues QUERY_UNREAD_NOTIFICATION_COUNT on the
     * database thread, whose reply comes back to mHandler.
     */
    public void doClear() {
        MivabexNotificationDaoHelper.getInstance().deleteAll();
        adapter.setData(new ArrayList<MivabexNotification>());
        title.setRightButtonEnable(false);
        DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.QUERY_UNREAD_NOTIFICATION_COUNT, new DbOpParam(mHandler, null)));
    }

    private long lastTime = -1;

    /**
     * Created on the main thread, so the database thread's reply is handled there. A null count
     * sends nothing. The action and extra match those the manager broadcasts after a ROUTE push.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DbOpType.QUERY_UNREAD_NOTIFICATION_COUNT:
                    if (msg.obj != null) {
                        Long count = ((Long) msg.obj);
                        Intent intent = new Intent("action_update_notification");
                        intent.putExtra("count", count);
                        NotificaitonCentreActivity.this.sendBroadcast(intent);
                    }
            }
        }
    };


    private void initData() {
        // Starts the first load by driving the pull-down listener, which requests the page with
        // -1.
        mPullListView.doPullRefreshing(true, 50);
    }

    @Override
    public void onLoadFromServerSuccess(List<MivabexNotification> result, boolean hasMoreRemainingDataFromServer) {

    }


    @Override
    public void onLoadFromLocalSuccess(List<MivabexNotification> result, boolean hasMoreRemainingDataFromLocal) {

        // sort turns a null result into an empty list, so the adapter never receives null.
        List<MivabexNotification> list = sort(result);
        adapter.setData(list);
        if (adapter.getCount() > 0) {
            title.setRightButtonEnable(true);
        } else {
            title.setRightButtonEnable(false);
        }
        // Both completion calls are made because the load may have been started by either gesture.
        mPullListView.onPullUpRefreshComplete();
        mPullListView.setHasMoreData(hasMoreRemainingDataFromLocal);
        mPullListView.onPullDownRefreshComplete();
        if (hasMoreRemainingDataFromLocal) {
            mPullListView.getFooterLoadingLayout().setVisibility(View.VISIBLE);
        } else {
            mPullListView.getFooterLoadingLayout().setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadFromServerFail(String message) {

    }

    @Override
    public void onLoadMoreFromServerSuccess(List<MivabexNotification> result, boolean hasMoreRemainingDataFromServer) {

    }

    @Override
    public void onLoadMoreFromServerFail(String message) {

    }

    @Override
    public void onLoadMoreFromLocalSuccess(List<MivabexNotification> result, boolean hasMoreRemainingDataFromLocal) {

        // Rows are copied into a fresh list first, because setData clears the adapter's own list
        // before adding. Passing the adapter's live list to setData would leave it empty.
        List<MivabexNotification> list = new ArrayList<MivabexNotification>();
        list.addAll(adapter.getData());
        list.addAll(result);
        // The merged list is re-sorted as a whole, so the new page and the rows already shown stay
        // in one newest-first order.
        list = sort(list);
        adapter.setData(list);
        if (adapter.getCount() > 0) {
            title.setRightButtonEnable(true);
        } else {
            title.setRightButtonEnable(false);
        }

        mPullListView.onPullUpRefreshComplete();
        mPullListView.setHasMoreData(hasMoreRemainingDataFromLocal);
        mPullListView.onPullDownRefreshComplete();
        if (hasMoreRemainingDataFromLocal) {
            // The footer is only shown here and is not hidden when no more rows remain.
            mPullListView.getFooterLoadingLayout().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Orders rows by time, newest first. Comparing instead of subtracting avoids overflow when
     * casting a long difference to int.
     */
    Comparator<MivabexNotification> comparator = new Comparator<MivabexNotification>() {
        @Override
        public int compare(MivabexNotification lhs, MivabexNotification rhs) {
            return lhs.time > rhs.time ? -1 : lhs.time < rhs.time ? 1 : 0;
        }
    };

    /**
     * Sorts in place and returns the same list it was given, or a new empty list for null.
     */
    public List<MivabexNotification> sort(List<MivabexNotification> result) {
        if (result == null) {
            result = new ArrayList<MivabexNotification>();
        }
        Collections.sort(result, comparator);
        return result;
    }

    private long getLastId() {
        if (adapter.getData() != null && adapter.getData().size() != 0) {
            // After sorting, the last row is the oldest, so its time serves as the cursor for the
            // next page.
            return adapter.getData().get(adapter.getData().size() - 1).time;
        }
        return -1;
    }
}
