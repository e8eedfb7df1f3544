/*
 * A stateless singleton that fetches the sender address list with one Volley request. On success
 * it queues a full replace in the database and then reports to the caller's list listener. On
 * failure it shows an error and reports that instead.
 */
package com.mivabex.tang.data;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.GetAddAddressListRequest;
import com.mivabex.tang.net.api.GetAddressListResponse;

import common.utils.AppUtils;
import common.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the account's sender addresses from the server and replaces the stored ones with them.
 */
public class AddressManager {

    /**
     * Holds no state. Every call builds and sends its own request and callbacks.
     */
    private static AddressManager mInstance = new AddressManager();

    private AddressManager() {
    }

    public static AddressManager getInstance() {
        return mInstance;
    }

    /**
     * The list is queued for the DB thread (INSERT_ALL_ADDRESS: replace every stored sender, keeping the local
     * default flag by server id) before the listener hears of it, so a listener that reloads from
     * the database afterwards reads the new rows. isRefresh picks the first-load callbacks
     * (true) or the load-more ones (false). The server sends the whole list, so hasMore is false.
     */
    public void getAddressListFromServer(final IListLoadListener<List<AddressModel>> listener, final boolean isRefresh) {

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A server-reported error shows the server's own message. Any other error goes to
                // the shared network-error check.
                if (error instanceof APIError) {
                    APIError e = (APIError) error;
                    ToastUtil.showToast(e.getErrorMessage(), Toast.LENGTH_SHORT);
                } else {
                    AppUtils.checkHttpResponseNetworkError(error);
                }

                // Runs after the toast or network check, so the listener hears of every failure
                // with the same fixed text.
                if (listener != null) {
                    if (isRefresh)
                        listener.onLoadFromServerFail("获取数据失败");
                    else
                        listener.onLoadMoreFromServerFail("获取数据失败");
                }
            }
        };

        Response.Listener<GetAddressListResponse> rightListener = new Response.Listener<GetAddressListResponse>() {
            @Override
            public void onResponse(GetAddressListResponse response) {
                // A null response returns without calling the listener.
                if (response == null) {
                    return;
                }

                // A reply without sender_list means the account has no sender address.
                List<AddressModel> list = response.sender_list;
                if (list == null) {
                    list = new ArrayList<AddressModel>();
                }

                // Queued before the listener call, as the method's comment explains. An empty list
                // still goes through the same replace.
                DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.INSERT_ALL_ADDRESS, new DbOpParam(null, list)));

                if (listener != null) {
                    if (isRefresh) {
                        listener.onLoadFromServerSuccess(list, false);
                    } else {
                        listener.onLoadMoreFromServerSuccess(list, false);
                    }
                }
            }
        };

        // The anonymous TypeToken subclass keeps the nested generic type at runtime, which erasure
        // would otherwise lose. This lets the request parse ApiResponse<GetAddressListResponse>.
        GetAddAddressListRequest request = new GetAddAddressListRequest(rightListener, errorListener, new
                TypeToken<ApiResponse<GetAddressListResponse>>() {
                }.getType());

        HttpRequestSender.getInstance().send(request);
    }
}
