/*
 * Callbacks for list loads from local storage or the server, with separate first-load and
 * load-more paths. hasMore says whether further pages exist, and the fail callbacks carry a
 * message.
 */
package com.mivabex.tang.data;

public interface IListLoadListener<E> {

    public void onLoadFromLocalSuccess(E data,boolean hasMore);

    public void onLoadFromServerSuccess(E data,boolean hasMore);

    public void onLoadFromServerFail(String msg);

    public void onLoadMoreFromLocalSuccess(E data,boolean hasMore);

    public void onLoadMoreFromServerSuccess(E data,boolean hasMore);

    public void onLoadMoreFromServerFail(String msg);
}
