/*
 * Result of courier matching: Gson fills list with CourierModel entries and station with
 * StationModel entries, each null if the reply lacks it.
 */
package com.mivabex.tang.net.api;

import com.google.gson.annotations.Expose;
import com.mivabex.tang.data.CourierModel;
import com.mivabex.tang.data.StationModel;
import com.mivabex.tang.net.BaseResponse;

import java.util.List;

public class MatchCourierResponse implements BaseResponse {
    @Expose
    public List<CourierModel> list;

    @Expose
    public List<StationModel> station;
}
