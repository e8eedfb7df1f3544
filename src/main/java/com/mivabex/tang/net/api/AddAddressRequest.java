/*
 * Adds a sender address by posting name, phone, address and region_code to the add_sender
 * endpoint, with the account token in the query string. A successful reply is parsed into
 * AddAddressResponse, which carries an id. test() shows the sequence: error and success listeners,
 * a request built with a TypeToken describing the wrapped response, then dispatch through the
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

public class AddAddressRequest extends BaseRequest<AddAddressResponse> {

    @Expose
    public String name;
    @Expose
    public String phone;

    @Expose
    public String address;
    @Expose
    public int region_code;


    public AddAddressRequest(Listener<AddAddressResponse> listener, ErrorListener errorListener, Type dataType) {
        super(listener, errorListener, dataType);
    }

    @Override
    public String getApiUrl() {
        return HOST + "/customer/mine/add_sender" + "?token=" + AccountManager.getInstance().getToken();
    }

    @Override
    public int getApiMethod() {
        return Method.POST;
    }

    public static void test() {

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Server-reported failures arrive as APIError and show their message in a short
                // toast. Any other Volley error goes to AppUtils.checkHttpResponseNetworkError.
                if (error instanceof APIError) {
                    APIError e = (APIError) error;
                    ToastUtil.showToast(e.getErrorMessage(), Toast.LENGTH_SHORT);
                } else {
                    AppUtils.checkHttpResponseNetworkError(error);
                }
            }
        };

        Listener<AddAddressResponse> listener = new Listener<AddAddressResponse>() {
            @Override
            public void onResponse(AddAddressResponse response) {
            }
        };

        // The empty anonymous subclass of TypeToken keeps the full generic type
        // ApiResponse<AddAddressResponse> at runtime. A plain class literal would lose that type
        // to erasure.
        AddAddressRequest addrequest = new AddAddressRequest(listener, errorListener, new TypeToken<ApiResponse<AddAddressResponse>>() {
        }.getType());
        addrequest.phone = "13800000001";
        HttpRequestSender.getInstance().send(addrequest);
    }


}
