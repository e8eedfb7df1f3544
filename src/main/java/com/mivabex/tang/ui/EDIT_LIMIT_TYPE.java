/*
 * Pairs each kind of text input with a length limit from AppEnv and a hint message from string
 * resources. Strings are resolved once, when the enum class initializes.
 * MainApplication.getContext() must therefore be available before the first use, and later locale
 * changes do not alter these texts.
 */
package com.mivabex.tang.ui;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;

public enum EDIT_LIMIT_TYPE {
    PHONE(AppEnv.PHONE_LIMIT,MainApplication.getContext().getString(R.string.input_phone_tips)),
    PHONE_20(AppEnv.PHONE_LIMIT_20,MainApplication.getContext().getString(R.string.input_phone_tips)),
    CODE(AppEnv.CODE_LIMIT,MainApplication.getContext().getString(R.string.input_code_tips)),
    PASSWORD(AppEnv.PASSWOID_LIMIT,MainApplication.getContext().getString(R.string.input_password_tips)),
    ADDRESS(AppEnv.ADDRESS_LIMIT,MainApplication.getContext().getString(R.string.input_address_tips)),
    NAME(AppEnv.NAME_LIMIT,MainApplication.getContext().getString(R.string.input_name_tips)),
    ITEM(AppEnv.ITEM_LIMIT,MainApplication.getContext().getString(R.string.input_item_tips)),
    MARK(AppEnv.MARK_LIMIT,MainApplication.getContext().getString(R.string.input_mark_tips)),
    MAIL_NUM(AppEnv.MAIL_NUM,MainApplication.getContext().getString(R.string.input_mail_num_tips)),
    MONTH_NUM(AppEnv.MONTH_NUM,MainApplication.getContext().getString(R.string.input_month_num_tips));



    /**
     * Length limit taken from the matching AppEnv constant.
     */
    private int length;
    /**
     * Hint text resolved at class initialization.
     */
    private String toast;
    private EDIT_LIMIT_TYPE(int length,String toast){
        this.length=length;
        this.toast=toast;
    }
    public int getLength(){
        return this.length;
    }
    public String getToast(){
        return this.toast;
    }

}
