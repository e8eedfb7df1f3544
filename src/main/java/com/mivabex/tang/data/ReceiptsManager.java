/*
 * Loads receipt lists from the local database or from the server and reports them through an
 * IListLoadListener. The server path converts each list item to a ReceiptModel and tags it with
 * the requested filter code. It then queues a delete and an insert on DbOpHandlerThread so that
 * later local loads see the new rows. The local path runs the query on an AsyncTask, drops rows
 * without a mail number, caches the ALL and INMAIL results in memory and pages them to ten items.
 * In both paths a lastId of -1 means the first page.
 */
package com.mivabex.tang.data;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.db.dao.ReceiptDaoHelper;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.GetReceiptListRequest;
import com.mivabex.tang.net.api.GetReceiptListResponse;

import common.utils.AppUtils;
import common.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ReceiptsManager {

    private List<ReceiptModel> mAllList;
    private List<ReceiptModel> mInmailList;

    private ReceiptDaoHelper receiptDaoHelper;

    /**
     * Created once in the static block, so getInstance never returns null.
     */
    private static ReceiptsManager mInstance;

    public static ReceiptsManager getInstance() {
        return mInstance;
    }


    static {
        mInstance = new ReceiptsManager();
    }

    private ReceiptsManager() {
        mAllList = new ArrayList<ReceiptModel>();
        mInmailList = new ArrayList<ReceiptModel>();
        // Filled in on the background thread of the first local load.
        receiptDaoHelper = null;
    }

    public void getReceiptListFromLocal(final RECEIPT_TYPE receiptType, final IListLoadListener<List<ReceiptModel>> listener, int lastId) {
        new LoadDbDataTask(receiptType,listener,lastId).execute();
    }

    /**
     * id is the last id already shown, or -1 for a first page; it decides between the first-load
     * and load-more callbacks.
     */
    public void getReceiptListFromServer(final RECEIPT_TYPE type, final IListLoadListener<List<ReceiptModel>> listener, final int id) {

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error instanceof APIError) {
                    APIError e = (APIError) error;
                    ToastUtil.showToast(e.getErrorMessage(), Toast.LENGTH_SHORT);
                } else {
                    AppUtils.checkHttpResponseNetworkError(error);
                }

                // The listener may be null on this path; a failure is then only shown as a toast
                // or passed to the network check.
                if (listener != null) {
                    if (id == -1)
                        listener.onLoadFromServerFail("获取数据失败");
                    else
                        listener.onLoadMoreFromServerFail("获取数据失败");
                }

            }
        };

        Response.Listener<GetReceiptListResponse> rightListener = new Response.Listener<GetReceiptListResponse>() {
            @Override
            public void onResponse(GetReceiptListResponse getReceiptListResponse) {
                // A null response returns without calling the listener.
                if (getReceiptListResponse == null) {
                    return;
                }

                List<ReceiptModel> beans = new ArrayList<ReceiptModel>();

                for (ReceiptItemModel item : getReceiptListResponse.order_list) {
                    ReceiptModel receiptModel = ReceiptModel.fromItem(item);
                    beans.add(receiptModel);
                }

                // Server items carry no filter type, so each one is stamped with the requested
                // code for the typed delete and for later local queries by type.
                for (ReceiptModel model : beans) {
                    model.setType(type.getCode());
                }

                // first page: clear the cached receipts of this type before storing the new ones
                if (id == -1) {
                    // This is queued before the INSERT_ALL_RECEIPT store below. If sent after it, the clear by
                    // this type would also hit the new rows, which carry the same type.
                    DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.DELETE_ALL_RECEIPT, new DbOpParam(null, Integer.valueOf(type.getCode()))));
                }

                // The list is copied so the database thread does not share the list object that is
                // passed to the listener.
                DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.INSERT_ALL_RECEIPT, new DbOpParam(null, new ArrayList<ReceiptModel>(beans))));

                if (listener != null) {
                    if (id == -1) {
                        // end == 0 is reported as more pages being available.
                        listener.onLoadFromServerSuccess(beans, getReceiptListResponse.end == 0);
                    } else {
                        listener.onLoadMoreFromServerSuccess(beans, getReceiptListResponse.end == 0);
                    }
                }
            }
        };


        GetReceiptListRequest request = new GetReceiptListRequest(rightListener, errorListener, new
                TypeToken<ApiResponse<GetReceiptListResponse>>() {
                }.getType());
        // The server's type is one above the enum code: ALL (0) is sent as 1, INMAIL (1) as 2 and
        // WAITING (2) as 3.
        request.type = type.getCode() + 1;
        request.last_id = id;

        HttpRequestSender.getInstance().send(request);
    }

    private class LoadDbDataTask extends AsyncTask<Void, Void, List<ReceiptModel>> {

        RECEIPT_TYPE type;
        IListLoadListener<List<ReceiptModel>> listener;
        int id;

        public LoadDbDataTask(RECEIPT_TYPE type, IListLoadListener<List<ReceiptModel>> listener, int id) {
            this.type = type;
            this.listener = listener;
            this.id = id;
        }

        @Override
        protected List<ReceiptModel> doInBackground(Void... voids) {
            receiptDaoHelper = ReceiptDaoHelper.getInstance();
            List<ReceiptModel> result = receiptDaoHelper.queryAll(type.getCode(), id);
            List<ReceiptModel> filtedResult = new ArrayList<ReceiptModel>();
            // Rows with a null or empty mail number are left out of the result.
            for (ReceiptModel model : result) {
                if (!TextUtils.isEmpty(model.getMail_num())) {
                    filtedResult.add(model);
                }
            }
            return filtedResult;
        }

        @Override
        protected void onPostExecute(List<ReceiptModel> result) {

            // The cache holds the full filtered result, taken before the list is cut to ten below;
            // WAITING results are not cached.
            if (type.getCode() == RECEIPT_TYPE.ALL.getCode()) {
                mAllList.clear();
                mAllList.addAll(result);
            }
            if (type.getCode() == RECEIPT_TYPE.INMAIL.getCode()) {
                mInmailList.clear();
                mInmailList.addAll(result);
            }
            boolean hasMore = false;
            // For example, 15 ALL rows give hasMore true and the first 10 rows. WAITING lists are
            // never cut and always report no more.
            if (result != null && result.size() > 10 && type.getCode() != RECEIPT_TYPE.WAITING.getCode()) {
                hasMore = true;
                result = result.subList(0, 10);
            }

            // The listener is called without a null check, so callers of the local path must pass
            // one.
            if (id == -1){
                listener.onLoadFromLocalSuccess(result, hasMore);
            }else {
                listener.onLoadMoreFromLocalSuccess(result, hasMore);
            }
        }
    }

}
