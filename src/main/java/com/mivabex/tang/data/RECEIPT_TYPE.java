/*
 * Lists the receipt filters, each with a numeric code and a display label, plus a lookup from code
 * to constant.
 */
package com.mivabex.tang.data;

import java.util.HashMap;
import java.util.Map;

public enum RECEIPT_TYPE {
    ALL(0,"全部"),INMAIL(1,"未签收"),WAITING(2,"待寄件");

    private int code;
    private String state;

    public static Map<Integer,RECEIPT_TYPE> ALL_RECIPT;


    static {
        ALL_RECIPT = new HashMap<Integer, RECEIPT_TYPE>();
        for(RECEIPT_TYPE receipt:RECEIPT_TYPE.values()){
            ALL_RECIPT.put(receipt.code,receipt);
        }
    }

    private RECEIPT_TYPE(int code, String state){
        this.code = code;
        this.state = state;
    }
    /**
     * Looks up the static map, which is filled once at class load; an unknown code such as 3
     * returns null.
     */
    public static RECEIPT_TYPE getReciptType(int code){
        if(ALL_RECIPT.containsKey(code)){
            return ALL_RECIPT.get(code);
        }
        return null;
    }
    public int getCode(){
        return code;
    }
    public String getState(){
        return state;
    }
}
