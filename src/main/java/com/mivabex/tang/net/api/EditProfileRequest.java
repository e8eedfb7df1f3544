/*
 * Updates the account's name, address and region_code by posting them to the edit_info endpoint,
 * with the account token in the query string, and reads a generic ResultResponse. The inherited
 * BaseRequest uses getApiUrl and getApiMethod to target the call. test() shows the order:
 * listeners first, then the request typed through TypeToken, then dispatch via the
 * HttpRequestSender singleton.
 */
package com.mivabex.tang.net.api;

import android.widget.Toast;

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
import common.utils.ToastUtil;

import java.lang.reflect.Type;

public class EditProfileRequest extends BaseRequest<ResultResponse> {

    @Expose
    public String name;

    @Expose
    public String address;

    /**
     * A primitive int, so an unassigned region_code is sent as 0, while unassigned String fields
     * stay null.
     */
    @Expose
    public int region_code;


    public EditProfileRequest(Listener<ResultResponse> listener, ErrorListener errorListener, Type dataType) {
        super(listener, errorListener, dataType);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/mine/edit_info" + "?token=" + AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Method.POST;
    }

    public static void test() {

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // APIError failures show their server message in a short toast. All other errors
                // go to AppUtils.checkHttpResponseNetworkError.
                if (error instanceof APIError) {
                    APIError e = (APIError) error;
                    ToastUtil.showToast(e.getErrorMessage(), Toast.LENGTH_SHORT);
                } else {
                    AppUtils.checkHttpResponseNetworkError(error);
                }
            }
        };

        Listener<ResultResponse> listener = new Listener<ResultResponse>() {
            @Override
            public void onResponse(ResultResponse response) {
            }
        };

        EditProfileRequest request = new EditProfileRequest(listener, errorListener, new TypeToken<ApiResponse<ResultResponse>>() {
        }.getType());
        HttpRequestSender.getInstance().send(request);
    }
}
