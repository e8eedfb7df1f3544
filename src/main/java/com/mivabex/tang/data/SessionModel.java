/*
 * Holds the messages of one order's session and finds the highest message id among them.
 */
package com.mivabex.tang.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SessionModel {
    public int order_id;
    public List<MessageModel> message_list = new ArrayList<MessageModel>();

    private Comparator c = new Comparator<MessageModel>(){
        public int compare(final MessageModel b1, final MessageModel b2) {
            return b1.id - b2.id;
        }
    };

    private void sort(){
        if(message_list != null && message_list.size() > 0){
            Collections.sort(message_list, c);
        }
    }

    /**
     * Sorts message_list in place by ascending id, then returns the last id. Ids 5, 2 and 9 give
     * 9; a null or empty list gives -1.
     */
    public int getMaxId(){
        if(message_list != null && message_list.size() > 0){
            sort();
            return message_list.get(message_list.size() - 1).id;
        }
        return -1;
    }
}
