/*
 * Marker with no members that bounds BaseRequest's payload type E.
 */
package com.mivabex.tang.net;

public interface BaseResponse {

}
