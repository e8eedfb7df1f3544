/*
 * Empty BaseResponse type for the client_id update reply; a successful call yields no fields.
 */
package com.mivabex.tang.net.api;

import com.mivabex.tang.net.BaseResponse;

public class BindGeTuiResponse  implements BaseResponse{
}
