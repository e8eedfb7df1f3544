/*
 * Lets the signed-in user rename their account. The field is prefilled with the stored name, and
 * onEditChange enables the title bar's right button only while the trimmed text is non-empty.
 * Pressing that button runs check(), which fills newName, and then doUpdate(), which sends an edit
 * request while a progress dialog is shown. The new name is written into AccountManager only after
 * a non-null server response. Both request callbacks dismiss the dialog.
 */
package com.mivabex.tang.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountModel;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.EditProfileRequest;
import com.mivabex.tang.net.api.ResultResponse;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.EDIT_LIMIT_TYPE;
import com.mivabex.tang.view.ClearEditTextView;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MaxLengthTextWatcher;
import com.mivabex.tang.view.OnEditTextChange;

import common.utils.AppUtils;
import common.utils.ToastUtil;

public class EditProfileNameActivity extends BaseActivity implements OnEditTextChange {

    private ClearEditTextView name;
    /**
     * Set only by check(); doUpdate() sends it and its success listener stores it, so check() must
     * run first.
     */
    private String newName;
    private CustomProgressDialog dialog;
    /**
     * Account taken once in initView; check() compares the typed name against this object's name.
     */
    private AccountModel model;

    public static void show(Context context) {
        Intent i = new Intent(context, EditProfileNameActivity.class);
        // A non-Activity context such as the application context cannot start an activity without
        // FLAG_ACTIVITY_NEW_TASK, while an Activity context launches into its own task.
        if (!(context instanceof Activity)) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_name_layout);
        initView();
    }

    private void initView() {
        dialog = new CustomProgressDialog(this);
        model = AccountManager.getInstance().getAccount();
        title = (CustomTitleLayout) findViewById(R.id.title);
        title.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
        name = (ClearEditTextView) findViewById(R.id.profile_name);
        name.setText(model.getName());
        // Runs after setText so that it works on the prefilled name.
        AppUtils.updateEditSelection(name);
        // The watcher is not stored; it gets the NAME limit and this activity as its
        // OnEditTextChange callback, which is how onEditChange gets called.
        new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.NAME.getLength(), name, EDIT_LIMIT_TYPE.NAME.getToast(), this).setWordToast();
        title.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check()) {
                    doUpdate();
                }
            }
        });
    }

    @Override
    public void onEditChange(EditText editText) {
        if (TextUtils.isEmpty(AppUtils.getEdiTextWithTrim(name))) {
            title.setRightButtonEnable(false);
        } else {
            title.setRightButtonEnable(true);
        }
    }

    /**
     * Three outcomes: empty trimmed text returns false and does nothing else; text equal to the
     * stored name closes the screen and returns false, so no request is sent; anything else
     * returns true. Example: stored "Tom", field "Tom" finishes the activity; field "Tim" returns
     * true.
     */
    private boolean check() {
        boolean b = false;
        newName = AppUtils.getEdiTextWithTrim(name);
        if (!TextUtils.isEmpty(newName)) {
            if (newName.equals(model.getName())) {
                finish();
            } else {
                b = true;
            }
        }
        return b;
    }

    private void doUpdate() {
        dialog.getDialog().show();
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An APIError carries a server message, which is shown as-is; any other Volley
                // error goes to the shared network-error handler.
                if (error instanceof APIError) {
                    APIError apiError = (APIError) error;
                    ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
                } else {// other network errors
                    AppUtils.checkHttpResponseNetworkError(error);
                }
                // Dismissed after either branch so a failed request never leaves the dialog up.
                dialog.getDialog().dismiss();
            }
        };
        Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>() {
            @Override
            public void onResponse(ResultResponse response) {
                // With a null response nothing is stored and the screen stays open; only the
                // dialog is dismissed.
                if (response != null) {
                    AccountManager.getInstance().updateName(newName);
                    ToastUtil.showToast("保存成功",Toast.LENGTH_SHORT);
                    finish();
                }
                dialog.getDialog().dismiss();
            }
        };

        // The anonymous TypeToken subclass keeps the generic ApiResponse<ResultResponse> type,
        // which erasure would otherwise lose, so Gson can parse the reply into it.
        EditProfileRequest request = new EditProfileRequest(listener, error, new TypeToken<ApiResponse<ResultResponse>>() {}.getType());
        request.name = newName;
        HttpRequestSender.getInstance().send(request);
    }
}
