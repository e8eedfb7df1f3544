/*
 * Verifies a phone number with an SMS code in one of two flows, picked by the "from" extra.
 * FROM_BIND rebinds the session to the number, and any other value changes the phone on the
 * current account. The user types a phone, requests a code with doGetCode, and a 60-second
 * CountDownTimer keeps the code button disabled while isStarting is true. The title's right button
 * then submits phone and code through doUpdate. The phone and code fields are refreshed only in
 * onEditChange, so both clicks and requests use the text last reported by the watchers. The bind
 * path logs out, installs and stores an account built from the response, and opens MainActivity.
 * The change path only updates the stored phone.
 */
package com.mivabex.tang.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AccountModel;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;
import com.mivabex.tang.data.RECEIPT_TYPE;
import com.mivabex.tang.data.ReceiptsManager;
import com.mivabex.tang.db.table.OnLogout;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.BindPhoneRequest;
import com.mivabex.tang.net.api.BindPhoneResponse;
import com.mivabex.tang.net.api.GetCodeRequest;
import com.mivabex.tang.net.api.ResultResponse;
import com.mivabex.tang.net.api.UpdatePhoneRequest;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.EDIT_LIMIT_TYPE;
import com.mivabex.tang.ui.main.MainActivity;
import com.mivabex.tang.view.ClearEditTextView;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MaxLengthTextWatcher;
import com.mivabex.tang.view.OnEditTextChange;

import common.utils.AppUtils;
import common.utils.ToastUtil;

public class EditProfilePhoneActivity extends BaseActivity implements OnEditTextChange {
    /**
     * Intent key for the flow selector; when it is absent, from becomes -1, which takes the
     * change-phone branch wherever from is tested.
     */
    public static final String EXTRA_FROM = "from";
    public static final int FROM_BIND = 1;
    int from;
    private ClearEditTextView phoneEdit;
    private ClearEditTextView codeEdit;
    private Button getCodeBt;
    private String oldPhone;

    private CustomProgressDialog dialog;
    private AccountModel model;
    /**
     * Written only by onEditChange, so it is null until the first edit; the click handlers treat
     * null as empty through TextUtils.isEmpty.
     */
    private String phone;
    private String code;

    /**
     * 60000 ms in total with 1000 ms ticks; the label shows the remaining whole seconds, so 42500
     * ms left displays 42. onFinish re-enables the button and clears isStarting.
     */
    CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {
        public void onTick(long millisUntilFinished) {
            getCodeBt.setText(millisUntilFinished / 1000 + " 秒");
        }

        public void onFinish() {
            getCodeBt.setText("重发验证码");
            getCodeBt.setEnabled(true);
            isStarting = false;
        }
    };
    /**
     * True while the countdown runs; onEditChange reads it so typing in the phone field cannot
     * re-enable the code button mid-countdown.
     */
    public boolean isStarting = false;

    public static void show(Context context, int from) {
        Intent i = new Intent(context, EditProfilePhoneActivity.class);
        if (!(context instanceof Activity)) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        i.putExtra(EXTRA_FROM, from);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_phone_layout);
        // parseData must run before initView, because the title text and later the code type
        // depend on from.
        parseData();
        initData();
        initView();
    }

    private void parseData() {
        from = getIntent().getIntExtra(EXTRA_FROM, -1);
    }

    private void initData() {
        AccountModel model = AccountManager.getInstance().getAccount();
        if (model != null) {
            oldPhone = model.getPhone();
        }

    }

    private void initView() {
        dialog = new CustomProgressDialog(this);
        getCodeBt = (Button) findViewById(R.id.code_get_bt);
        phoneEdit = (ClearEditTextView) findViewById(R.id.edit_phone);
        codeEdit = (ClearEditTextView) findViewById(R.id.edit_code);
        title = (CustomTitleLayout) findViewById(R.id.title);
        new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.PHONE.getLength(), phoneEdit, EDIT_LIMIT_TYPE.PHONE.getToast(), this);
        new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.CODE.getLength(), codeEdit, EDIT_LIMIT_TYPE.CODE.getToast(), this);


        if (from == FROM_BIND) {
            title.setMidText("验证手机");
        } else {
            title.setMidText("修改手机");
        }
        getCodeBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The phone is accepted only if it is non-empty and exactly AppEnv.PHONE_LIMIT
                // characters long; otherwise the toast tells an empty field apart from a wrong
                // length.
                if (!TextUtils.isEmpty(phone) && phone.length() == AppEnv.PHONE_LIMIT) {
                    doGetCode();
                } else {
                    if (TextUtils.isEmpty(phone)) {
                        ToastUtil.showToast("请填写手机号", Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.showToast("手机号码格式不正确，请重新输入", Toast.LENGTH_SHORT);
                    }
                }

            }
        });
        // Both buttons start disabled until onEditChange sees text in the fields.
        title.setRightButtonEnable(false);
        title.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(phone) && phone.length() == AppEnv.PHONE_LIMIT) {
                    doUpdate();
                } else {
                    if (TextUtils.isEmpty(phone)) {
                        ToastUtil.showToast("请填写手机号", Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.showToast("手机号码格式不正确，请重新输入", Toast.LENGTH_SHORT);
                    }
                }
            }
        });
        title.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getCodeBt.setEnabled(false);
    }

    private void doGetCode() {
        // The phone field is locked while the code request is in flight so the number in the field
        // matches the one sent; focus moves to the code field.
        getCodeBt.setEnabled(false);
        phoneEdit.clearFocus();
        phoneEdit.setEnabled(false);
        codeEdit.requestFocus();
        dialog.getDialog().show();
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof APIError) {
                    APIError apiError = (APIError) error;
                    ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
                    switch (apiError.getErrorCode()) {

                    }
                } else {// other network errors
                    AppUtils.checkHttpResponseNetworkError(error);
                }
                // On failure the button and the phone field are unlocked so the user can retry at
                // once.
                getCodeBt.setEnabled(true);
                phoneEdit.setEnabled(true);
                dialog.getDialog().dismiss();
            }
        };
        Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>() {
            @Override
            public void onResponse(ResultResponse response) {
                if (response != null) {
                    ToastUtil.showToast("验证码已发送，请注意查收", Toast.LENGTH_SHORT);
                    startExecuteTimer();
                }
                // The phone becomes editable again, but the code button stays disabled here; after
                // a successful send the countdown keeps it off until onFinish.
                phoneEdit.setEnabled(true);
                dialog.getDialog().dismiss();
            }
        };

        GetCodeRequest request = new GetCodeRequest(listener, error, new TypeToken<ApiResponse<ResultResponse>>() {
        }.getType());
        request.phone = phone;
        // The code type sent to the server follows the same flow selector as the title.
        if (from == FROM_BIND) {
            request.type = GetCodeRequest.CODE_TYPE_BIND_PHONE;
        } else {
            request.type = GetCodeRequest.CODE_TYPE_CHANGE_PHONE;
        }
        HttpRequestSender.getInstance().send(request);
    }

    @Override
    public void onEditChange(EditText editText) {
        // Caches the trimmed values that the click handlers and the requests read.
        phone = AppUtils.getEdiTextWithTrim(phoneEdit);
        code = AppUtils.getEdiTextWithTrim(codeEdit);
        if (!TextUtils.isEmpty(AppUtils.getEdiTextWithTrim(phoneEdit)) && !TextUtils.isEmpty(AppUtils.getEdiTextWithTrim(codeEdit))) {
            title.setRightButtonEnable(true);

        } else {
            title.setRightButtonEnable(false);
        }
        // The code button is enabled only when the phone field has text and no countdown is
        // running.
        if (!TextUtils.isEmpty(AppUtils.getEdiTextWithTrim(phoneEdit)) && !isStarting) {
            getCodeBt.setEnabled(true);
        } else {
            getCodeBt.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no tick touches the button after the activity is destroyed.
        stopTimer();
    }

    public void startExecuteTimer() {
        try {
            // Cancelling first makes a repeat request restart a full 60 seconds instead of running
            // two countdowns; any exception from cancel is ignored.
            timer.cancel();
        } catch (Exception ex) {

        }
        isStarting = true;
        timer.start();
    }

    public void stopTimer() {
        isStarting = false;
        timer.cancel();
        // CountDownTimer.cancel does not call onFinish, so it is called directly to reset the
        // label, re-enable the button and clear the flag.
        timer.onFinish();
    }

    private void doUpdate() {
        dialog.getDialog().show();
        if (from == FROM_BIND) {
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error instanceof APIError) {
                        APIError apiError = (APIError) error;
                        ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
                    } else {// other network errors
                        AppUtils.checkHttpResponseNetworkError(error);
                    }
                    dialog.getDialog().dismiss();
                }
            };
            final Response.Listener<BindPhoneResponse> listener = new Response.Listener<BindPhoneResponse>() {
                @Override
                public void onResponse(final BindPhoneResponse bindPhoneResponse) {
                    // The current account is logged out first; the new account is installed only
                    // inside onPostLogout, after logout completes.
                    AccountManager.getInstance().logout(new OnLogout() {

                        @Override
                        public void onPreLogout() {

                        }

                        @Override
                        public void onPostLogout() {
                            dialog.getDialog().dismiss();
                            // The phone comes from the field, and token, name, avatar, region and
                            // address come from the bind response.
                            final AccountModel model = new AccountModel(bindPhoneResponse.token, bindPhoneResponse.name, phone, bindPhoneResponse.head_img_url, bindPhoneResponse.region_name, bindPhoneResponse.region_code,bindPhoneResponse.address);
                            AccountManager.getInstance().reset(model);
                            // The new account is persisted on the database handler thread with an
                            // INSERT_ACCOUNT operation.
                            DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.INSERT_ACCOUNT, new DbOpParam(null, model)));
                            phoneEdit.setEnabled(false);
                            getCodeBt.setEnabled(false);
                            // With the new account in place, the waiting receipt list is fetched
                            // and push is initialised before the app switches to MainActivity.
                            ReceiptsManager.getInstance().getReceiptListFromServer(RECEIPT_TYPE.WAITING, null, -1);
                            PushManager.getInstance().initialize(MainApplication.getContext());
                            ToastUtil.showToast("验证成功", Toast.LENGTH_SHORT);
                            MainActivity.show(EditProfilePhoneActivity.this);
                            finish();

                        }
                    });

                }
            };

            BindPhoneRequest request = new BindPhoneRequest(listener, error, new TypeToken<ApiResponse<BindPhoneResponse>>() {
            }.getType());
            request.phone = phone;
            request.code = code;
            request.device_name = AppEnv.getLoginDeviceName();
            // The bind request sends empty name and address.
            request.name = "";
            request.address = "";
            HttpRequestSender.getInstance().send(request);
        } else {
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error instanceof APIError) {
                        APIError apiError = (APIError) error;
                        ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
                    } else {// other network errors
                        AppUtils.checkHttpResponseNetworkError(error);
                    }
                    dialog.getDialog().dismiss();
                }
            };
            final Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>() {
                @Override
                public void onResponse(ResultResponse response) {
                    // The stored phone changes only with a non-null response, but the screen
                    // closes and the success toast appears either way.
                    if (response != null) {
                        AccountManager.getInstance().updatePhone(phone);
                    }
                    dialog.getDialog().dismiss();
                    finish();
                    ToastUtil.showToast("修改成功",Toast.LENGTH_SHORT);
                }
            };

            UpdatePhoneRequest request = new UpdatePhoneRequest(listener, error, new TypeToken<ApiResponse<ResultResponse>>() {
            }.getType());
            request.phone = phone;
            request.code = code;
            HttpRequestSender.getInstance().send(request);
        }

    }
}
