/*
 * Holds the reply to list_sender: sender_list contains AddressModel entries and stays null if the
 * reply omits it.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.data.AddressModel;
import com.mivabex.tang.net.BaseResponse;

import java.util.List;

public class GetAddressListResponse implements BaseResponse{

    @Expose
    public List<AddressModel> sender_list;

}
