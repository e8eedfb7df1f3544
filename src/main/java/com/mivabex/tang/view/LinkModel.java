/*
 * Holds a start and end offset plus a code string.
 */
package com.mivabex.tang.view;

public class LinkModel {
	
	public int start;
	public int end;
	public String code;

}
