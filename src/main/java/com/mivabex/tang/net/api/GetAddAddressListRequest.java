/*
 * Fetches the sender address list by posting to list_sender with the account token in the query
 * string. The class declares no fields of its own, so its only input is that token in the URL. The
 * reply is parsed into GetAddressListResponse, whose sender_list holds AddressModel entries.
 * test() shows the call order: listeners, a request typed through TypeToken, then dispatch via the
 * HttpRequestSender singleton.
 */
package com.mivabex.tang.net.api;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;

import common.utils.AppUtils;
import common.utils.DebugLog;

import java.lang.reflect.Type;

public class GetAddAddressListRequest extends BaseRequest<GetAddressListResponse> {



    public GetAddAddressListRequest(Listener<GetAddressListResponse> listener, ErrorListener errorListener, Type dataType) {
        super(listener, errorListener, dataType);
    }

    @Override
    public String getApiUrl() {
        // Reads the token on each call. A null token would appear as the text null.
        return HOST + "/customer/mine/list_sender"+"?token="+AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Method.POST;
    }

    public static void test(){
        ErrorListener errorListener=new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.v("api","=== onErrorResponseerror===:");
                if(error instanceof APIError){
                    APIError e=(APIError)error;
                }else {
                    AppUtils.checkHttpResponseNetworkError(error);
                }
            }
        };

        Listener<GetAddressListResponse> listener=new Listener<GetAddressListResponse>() {
            @Override
            public void onResponse(GetAddressListResponse response) {

            }
        };

        // The anonymous TypeToken subclass keeps ApiResponse<GetAddressListResponse> available as
        // a runtime Type for parsing.
        GetAddAddressListRequest apiRequest=new GetAddAddressListRequest(listener,errorListener,new TypeToken<ApiResponse<GetAddressListResponse>>(){}.getType());
        HttpRequestSender.getInstance().send(apiRequest);
    }

}
