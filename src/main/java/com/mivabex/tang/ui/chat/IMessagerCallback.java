/*
 * Callback for received sessions keyed by integer, and for the send and upload outcome of each
 * message.
 */
package com.mivabex.tang.ui.chat;

import com.mivabex.tang.data.MessageModel;
import com.mivabex.tang.data.SessionModel;

import java.util.Map;

public interface IMessagerCallback {
	void onReceive(Map<Integer, SessionModel> datas);
	void onSendSuccess(MessageModel msg);
	void onSendFail(MessageModel msg);
	void onUploadSuccess(MessageModel msg);
	void onUploadFail(MessageModel msg);
}
