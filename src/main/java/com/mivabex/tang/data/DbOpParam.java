/*
 * Pairs a database operation's input with the Handler that receives its result; ConnectHandler
 * reads both from msg.obj and skips the reply when handler is null.
 */
package com.mivabex.tang.data;

import android.os.Handler;

public class DbOpParam<T> {

	private Handler handler;
	
	private T object;
	
	public DbOpParam(Handler handler,T object){
		super();
		this.handler = handler;
		this.object = object;
	}
	
	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}
	
}
