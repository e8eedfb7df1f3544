/*
 * Declares one custom permission name as a string constant.
 */
package com.mivabex.tang;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	/* Getui Permission */
	public static final class permission {
		public static final String GetuiService="getui.permission.GetuiService";

	}
}
