/*
 * Empty BaseResponse type; a reply typed with it exposes no fields.
 */
package com.mivabex.tang.net.api;

import com.mivabex.tang.net.BaseResponse;

public class DeleteReceiptResponse implements BaseResponse {
}
