/*
 * Declares two no-argument callbacks for implementers to receive before and after logout.
 */
package com.mivabex.tang.db.table;

public interface OnLogout {
    public void onPreLogout();

    public void onPostLogout();
}
