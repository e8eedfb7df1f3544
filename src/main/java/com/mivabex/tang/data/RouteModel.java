/*
 * A Gson record with public fields that also have getters.
 */
package com.mivabex.tang.data;

import com.google.gson.annotations.Expose;

/**
 * One step of a receipt's route. time is shown as the server sends it; message may hold HTML.
 */
public class RouteModel {
    @Expose
    public String message;

    @Expose
    public String time;

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }
}
