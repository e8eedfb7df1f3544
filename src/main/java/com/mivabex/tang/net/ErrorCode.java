/*
 * Declares TOKEN_LOSE, the error code 1003, as a shared constant.
 */
package com.mivabex.tang.net;

public interface ErrorCode {
    public final static int TOKEN_LOSE = 1003;
}
