/*
 * Cancels an order by posting its id to the order cancel endpoint, with the current account token
 * appended to the query string, and reads the reply as a generic ResultResponse. test() shows the
 * wiring: an error listener that routes non-API failures to
 * AppUtils.checkHttpResponseNetworkError, an empty success listener, a request typed through
 * TypeToken, then dispatch via the HttpRequestSender singleton.
 */
package com.mivabex.tang.net.api;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;

import common.utils.AppUtils;

import java.lang.reflect.Type;

public class CancelReceiptRequest extends BaseRequest<ResultResponse>{
    /**
     * A primitive int, so an unset id goes out as 0.
     */
    @Expose
    public int id;

    public CancelReceiptRequest(Listener<ResultResponse> listener, ErrorListener errorListener, Type dataType) {
        super(listener, errorListener, dataType);
    }

    @Override
    public String getApiUrl() {
        return HOST+"/customer/order/cancel"+"?token="+AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Method.POST;
    }


    public static void test(){
        ErrorListener errorListener=new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error instanceof APIError){
                    APIError e=(APIError)error;
                }else {
                    AppUtils.checkHttpResponseNetworkError(error);
                }
            }
        };

        Listener<ResultResponse> listener=new Listener<ResultResponse>() {
            @Override
            public void onResponse(ResultResponse response) {

            }
        };

        // The trailing {} on TypeToken creates an anonymous subclass. That is how Gson keeps
        // ApiResponse<ResultResponse> intact despite erasure.
        CancelReceiptRequest request=new CancelReceiptRequest(listener,errorListener,new TypeToken<ApiResponse<ResultResponse>>(){}.getType());
       request.id=0;
        HttpRequestSender.getInstance().send(request);
    }
}
