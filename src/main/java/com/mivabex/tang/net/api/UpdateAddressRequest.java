/*
 * Posts edits to a saved sender entry: the entry id plus its name, phone, address, region code and
 * default flag, all as exposed fields. The reply is read as a ResultResponse, and the account
 * token is appended to the URL when it is built. The test method pairs an error listener that
 * toasts server error messages with the shared network error check for other failures, then sends
 * the request.
 */
package com.mivabex.tang.net.api;

import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;

import common.utils.AppUtils;
import common.utils.DebugLog;
import common.utils.ToastUtil;

import java.lang.reflect.Type;

public class UpdateAddressRequest extends BaseRequest<ResultResponse> {
    public UpdateAddressRequest(Response.Listener<ResultResponse> responseListener, Response.ErrorListener errorListener, Type type) {
        super(responseListener, errorListener, type);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/mine/edit_sender?token=" + AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Request.Method.POST;
    }


    @Expose
    public int id;//	true	Int	发件人id
    @Expose
    public String name;	//true	string	姓名
    @Expose
    public String phone;//	true	string	电话
    @Expose
    public String address;//	true	string	地址
    @Expose
    public int region_code;//	true	Int	地区代码
    @Expose
    public int is_default;//	true	int	是否是默认 0 表示普通的发件人，1 表示默认的发件人

    public static void test() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // This log line runs for every failure, before the error type is checked.
                DebugLog.v("api","=== onErrorResponseerror===:");
                if (volleyError instanceof APIError) {
                    APIError mAPIError = (APIError) volleyError;
                    ToastUtil.showToast(mAPIError.getErrorMessage(), Toast.LENGTH_SHORT);
                }else{
                    // Anything that is not an APIError, such as Volley's timeout errors, goes to
                    // the shared network error check.
                    AppUtils.checkHttpResponseNetworkError(volleyError);
                }
            }
        };
        Response.Listener<ResultResponse> successListener = new Response.Listener<ResultResponse>() {
            @Override
            public void onResponse(ResultResponse response) {

            }
        };
        UpdateAddressRequest request = new UpdateAddressRequest(successListener, errorListener, new TypeToken<ApiResponse<ResultResponse>>() {
        }.getType());
        // Only phone is set, so id, region_code and is_default go out as 0 and name and address as
        // null.
        request.phone = "13800000000";
        HttpRequestSender.getInstance().send(request);
    }
}
