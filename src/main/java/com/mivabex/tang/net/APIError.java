/*
 * A VolleyError that also carries the server's numeric code and message. Error listeners read them
 * with getErrorCode and getErrorMessage.
 */
package com.mivabex.tang.net;

import com.android.volley.VolleyError;

/**
 * An error the server reported in the reply's error object (see net.api.ResponseError), or a
 * reply the app could not read (-99). It travels the Volley error path, so ErrorListeners tell it
 * from network errors with instanceof.
 */
public class APIError extends VolleyError {

    private int code;
    /**
     * Kept apart from Throwable's message. setErrorMessage changes only this field, and getMessage
     * keeps the constructor value.
     */
    private String message;

    public APIError(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }

    public void setErrorMessage(String message) {
        this.message = message;
    }
}
