/*
 * Empty marker interface that declares no methods.
 */
package com.mivabex.tang.db;

public interface Table {
}
