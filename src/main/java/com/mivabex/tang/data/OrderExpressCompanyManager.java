/*
 * Holds the express companies available for orders, loaded either from the local database in an
 * AsyncTask or from the server through a Volley request. Both paths derive pinyin and an index
 * letter for each company, sort by pinyin, rebuild the list of letters present and hand the list
 * to the listener with hasMore false. A server result is also queued for insertion on the database
 * thread. getList and getIndex return the live fields that the latest load wrote.
 */
package com.mivabex.tang.data;

import android.os.AsyncTask;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.db.dao.OrderExpressCompanyDaoHelper;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.GetOrderExpressCompanyListRequest;
import com.mivabex.tang.net.api.GetOrderExpressCompanyListResponse;

import common.utils.AppUtils;
import common.utils.CharacterParser;
import common.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrderExpressCompanyManager {
    private static OrderExpressCompanyManager mInstance = new OrderExpressCompanyManager();
    public static String[] index = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    /**
     * Null until a load completes; each load replaces it with the loaded list, which is sorted in
     * place.
     */
    private List<OrderExpressCompanyModel> SourceDateList;

    /**
     * Letters present, in A to Z then "#" order; each load clears and refills this same list.
     */
    private List<String> allIndex = new ArrayList<String>();
    /**
     * Reallocated on each load so that marks from an earlier load do not carry over.
     */
    private int[] indexMark = new int[27];

    private CharacterParser characterParser;
    private OrderPinyinComparator pinyinComparator;

    private OrderExpressCompanyManager(){
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new OrderPinyinComparator();
    }

    public static OrderExpressCompanyManager getInstance(){
        return mInstance;
    }

    /**
     * The listener receives onLoadFromLocalSuccess on the main thread once the task finishes; it
     * is called without a null check, so it must not be null.
     */
    public void getListFromLocal(IListLoadListener<List<OrderExpressCompanyModel>> listener){
        LoadDbDataTask task = new LoadDbDataTask(listener);
        task.execute();
    }

    /**
     * The same list object the listener received, or null before the first load.
     */
    public List<OrderExpressCompanyModel> getList(){
        return SourceDateList;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getIndex(){
        return allIndex;
    }

    /**
     * On failure a toast or the network check runs, then the listener is told. On success the list
     * is queued for the DB thread before it is sorted.
     */
    public void getListFromServer(final IListLoadListener<List<OrderExpressCompanyModel>> listener){
        // An APIError shows the server's own message, and any other error goes to the network
        // check; the fail callback follows in both cases.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof APIError) {
                    APIError error1 = (APIError) error;
                    ToastUtil.showToast(error1.getErrorMessage(), Toast.LENGTH_SHORT);
                } else {
                    AppUtils.checkHttpResponseNetworkError(error);
                }
                if (listener != null) {
                    listener.onLoadFromServerFail("获取数据失败");
                }
            }
        };

        Response.Listener<GetOrderExpressCompanyListResponse> sucessListener = new Response.Listener<GetOrderExpressCompanyListResponse>() {
            @Override
            public void onResponse(GetOrderExpressCompanyListResponse response) {
                // A null response is ignored, and the listener hears nothing.
                if (response != null) {
                    // Queued whether or not a listener exists, so the database is updated even
                    // when the in-memory list is not.
                    DbOpHandlerThread.getInstance().sendMessage(
                            DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.INSERT_ORDER_EXPRESS_COMPANY,
                                    new DbOpParam(null,response.list)));

                    // Without a listener, the in-memory list and index stay as they were.
                    if(listener != null){
                        SourceDateList = filledData(response.list);
                        Collections.sort(SourceDateList, pinyinComparator);
                        allIndex.clear();
                        indexMark = new int[27];
                        List<OrderExpressCompanyModel> tempList = new ArrayList<OrderExpressCompanyModel>();
                        // Marks each label that occurs; the index is derived from the pinyin's
                        // first letter, so the marks match the sorted list's sections.
                        for(int i=0;i<=26;i++){
                            for (OrderExpressCompanyModel model : SourceDateList) {
                                if(model.index.equals(index[i])){
                                    tempList.add(model);
                                    indexMark[i] = 1;
                                }
                            }
                        }
                        for(int i=0;i<indexMark.length;i++){
                            if(indexMark[i] == 1){
                                allIndex.add(index[i]);
                            }
                        }
                        // Always false: the server returns the whole list at once.
                        listener.onLoadFromServerSuccess(SourceDateList, false);
                    }

                }
            }
        };

        GetOrderExpressCompanyListRequest request = new GetOrderExpressCompanyListRequest(sucessListener,
                error,new TypeToken<ApiResponse<GetOrderExpressCompanyListResponse>>(){}.getType());
        HttpRequestSender.getInstance().send(request);
    }

    /**
     * Sets pinyin and index on the given models in place and returns the same list. Example: a
     * pinyin of "shunfeng" gives "S", while a leading digit gives "#". An empty pinyin makes the
     * substring throw.
     */
    private List<OrderExpressCompanyModel> filledData(List<OrderExpressCompanyModel> list){
        int size = list.size();
        for (int i = 0; i < size; i++) {
            String pinyin = characterParser.getSelling(list.get(i).name);
            list.get(i).pinyin = pinyin;
            String sortString = pinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                list.get(i).index = sortString.toUpperCase();
            } else {
                list.get(i).index = "#";
            }
        }
        return list;
    }

    /**
     * Reads the stored companies off the main thread and reports to the listener on the main
     * thread.
     */
    private class LoadDbDataTask extends AsyncTask<Void,Void,List<OrderExpressCompanyModel>>{

        IListLoadListener<List<OrderExpressCompanyModel>> listener;

        public LoadDbDataTask(IListLoadListener<List<OrderExpressCompanyModel>> listener){
            this.listener = listener;
        }


        @Override
        protected List<OrderExpressCompanyModel> doInBackground(Void... params) {
            List<OrderExpressCompanyModel> list = OrderExpressCompanyDaoHelper.getInstance().querryAll();
            // An empty or missing table falls back to a single built-in company with id 1 and a
            // logo under BaseRequest.HOST, so the result always has at least one entry and one
            // index letter.
            if(list == null || list.size() == 0){
                if(list == null){
                    list = new ArrayList<OrderExpressCompanyModel>();
                }
                OrderExpressCompanyModel model = new OrderExpressCompanyModel();
                model.id = 1;
                model.logo_url = BaseRequest.HOST+ "/static/express_icon/sf.png";
                model.name = "顺丰速运";
                list.add(model);
            }

            // These writes to the shared list, letters and marks happen on the background thread.
            SourceDateList = filledData(list);
            Collections.sort(SourceDateList, pinyinComparator);
            allIndex.clear();
            indexMark = new int[27];
            List<OrderExpressCompanyModel> tempList = new ArrayList<OrderExpressCompanyModel>();
            for(int i=0;i<=26;i++){
                for (OrderExpressCompanyModel model : SourceDateList) {
                        if(model.index.equals(index[i])){
                            tempList.add(model);
                            indexMark[i] = 1;
                        }
                }
            }
            for(int i=0;i<indexMark.length;i++){
                if(indexMark[i] == 1){
                    allIndex.add(index[i]);
                }
            }

            return SourceDateList;
        }

        @Override
        protected void onPostExecute(List<OrderExpressCompanyModel> result) {
            boolean hasMore = false;
            listener.onLoadFromLocalSuccess(result,hasMore);

        }
    }

    /**
     * Orders by the pinyin that filledData sets, ignoring case, so entries follow their index
     * letters. A null name throws.
     */
    public static class OrderPinyinComparator implements Comparator<OrderExpressCompanyModel> {

        @Override
        public int compare(OrderExpressCompanyModel o1, OrderExpressCompanyModel o2) {
            return o1.pinyin.compareToIgnoreCase(o2.pinyin);
        }
    }

}
