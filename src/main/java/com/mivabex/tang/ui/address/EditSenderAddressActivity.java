/*
 * Lets the user edit the account's sender address, made of a region picked in PickCityActivity and
 * a free-text street address, and saves it to the server. initData copies the stored account
 * values into both the old* fields and the working fields, and initView then fills the views from
 * them, so their order in onCreate matters. Every text edit or region pick runs onEditChange,
 * which enables the save button only when region name, region code and address are all non-empty.
 * doSave compares working values with the stored ones, sends an EditProfileRequest when needed,
 * and on success writes the new values into AccountManager.
 */
package com.mivabex.tang.ui.address;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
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

public class EditSenderAddressActivity extends BaseActivity implements
        OnEditTextChange {

    /**
     * Spinner shown from the moment a save request is sent until either listener answers.
     */
    private CustomProgressDialog progress;

    private View cityPickerLayout;

    private TextView cityInfo;

    /**
     * Working region code; after a pick it holds the picker's hyphen-joined code.
     */
    private String cityCode;

    private String cityName;

    private String oldCityName;

    /**
     * Stored code and address from the account; doSave compares the working fields against them.
     */
    private String oldCityCode;

    private String oldAddress;

    private ClearEditTextView addressEdit;

    private String address;

    public static void show(Activity context) {
        Intent intent = new Intent(context, EditSenderAddressActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sender_address_layout);

        initData();
        initView();
    }

    private void initView() {
        progress = new CustomProgressDialog(this);
        title = (CustomTitleLayout) findViewById(R.id.title);
        addressEdit = (ClearEditTextView) findViewById(R.id.edit_address);
        cityPickerLayout = findViewById(R.id.city_pick);
        cityInfo = (TextView) findViewById(R.id.info_city);

        // Caps the address box at the ADDRESS length and reports each edit back through this
        // activity's onEditChange.
        MaxLengthTextWatcher watcher = new MaxLengthTextWatcher(
                EDIT_LIMIT_TYPE.ADDRESS.getLength(), addressEdit,
                EDIT_LIMIT_TYPE.ADDRESS.getToast(), this);
        watcher.setWordToast();
        cityPickerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                PickCityActivity.show(EditSenderAddressActivity.this,
                        PickCityActivity.REQUEST_PICK_CITY_CODE);
            }
        });
        title.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        title.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                doSave();
            }
        });
        // Only a stored region replaces the layout's placeholder text and switches it to the
        // edit-text colour.
        if (!TextUtils.isEmpty(cityName)) {
            cityInfo.setText(cityName);
            cityInfo.setTextColor(getResources().getColor(R.color.edit_text));
        }
        if (!TextUtils.isEmpty(address)) {
            addressEdit.setText(address);
        }
        // Runs the check once so the save button starts in the state that matches the loaded
        // values.
        onEditChange(null);
    }

    private void initData() {
        // With no account, every field stays null, which doSave treats as no stored address.
        AccountModel model = AccountManager.getInstance().getAccount();
        if (model != null) {
            oldAddress = model.getAddress();
            oldCityCode = model.getRegion_code();
            oldCityName = model.getRegion_name();
            address = oldAddress;
            cityCode = oldCityCode;
            cityName = oldCityName;
        }
    }

    /**
     * Worked cases: stored A with code X and unchanged working values just closes; stored A and X
     * with a newly picked region sends; both stored values empty sends; only one stored value
     * empty closes without sending.
     */
    private void doSave() {// 保存

        // Send only when the stored address changed, or when none was stored yet
        if ((!TextUtils.isEmpty(oldAddress) && !TextUtils.isEmpty(oldCityCode) && (!oldAddress
                .equals(address) || !oldCityCode.equals(cityCode)))
                || (TextUtils.isEmpty(oldAddress) && TextUtils
                        .isEmpty(oldCityCode))) {
            progress.getDialog().show();
            Response.ErrorListener error = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError e) {
                    // Server errors arrive as APIError with a message for the toast, and other
                    // Volley errors go to the shared network handler; the screen stays open either
                    // way.
                    if (e instanceof APIError) {
                        APIError error = (APIError) e;
                        ToastUtil.showToast(error.getErrorMessage(),
                                Toast.LENGTH_SHORT);
                    } else {
                        AppUtils.checkHttpResponseNetworkError(e);
                    }
                    progress.getDialog().dismiss();
                }
            };
            Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>() {

                @Override
                public void onResponse(ResultResponse response) {
                    // The local account is updated only for a non-null response, but the toast and
                    // finish happen regardless.
                    if (response != null) {
                        AccountManager.getInstance().updateAddress(cityCode,
                                cityName, address);
                    }
                    progress.getDialog().dismiss();
                    ToastUtil.showToast("保存成功", Toast.LENGTH_SHORT);
                    finish();
                }
            };
            EditProfileRequest request = new EditProfileRequest(listener,
                    error,
                    new TypeToken<ApiResponse<ResultResponse>>() {
                    }.getType());
            request.address = address;
            // The server gets the result of AppUtils.getLastCityCode on the working code, while
            // the account keeps the full code.
            request.region_code = AppUtils.getLastCityCode(cityCode);
            HttpRequestSender.getInstance().send(request);
        } else {
            finish();
        }
    }

    @Override
    public void onEditChange(EditText view) {
        // Also called with null from initView and onActivityResult, so it reads the address box
        // directly instead of the passed view.
        address = AppUtils.getEdiTextWithTrim(addressEdit);
        if (!TextUtils.isEmpty(cityName) && !TextUtils.isEmpty(cityCode)
                && !TextUtils.isEmpty(address)) {
            title.setRightButtonEnable(true);
        } else {
            title.setRightButtonEnable(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PickCityActivity.REQUEST_PICK_CITY_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // A cancelled pick or another request code leaves every field unchanged.
                    cityCode = data.getStringExtra(PickCityActivity.EXTRA_CITY_CODE);
                    cityName = data.getStringExtra(PickCityActivity.EXTRA_CITY_NAME);
                    cityInfo.setText(data.getStringExtra(PickCityActivity.EXTRA_CITY_NAME));
                    cityInfo.setTextColor(getResources().getColor(R.color.edit_text));
                    onEditChange(null);
                }
                break;
        }
    }
}
