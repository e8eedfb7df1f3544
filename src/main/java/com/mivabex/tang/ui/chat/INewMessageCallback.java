/*
 * Listener told, with no arguments, that messages changed.
 */
package com.mivabex.tang.ui.chat;

public interface INewMessageCallback {
	public void onChange();
}
