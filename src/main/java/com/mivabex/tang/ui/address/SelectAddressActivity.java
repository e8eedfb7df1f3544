/*
 * Hosts an AddressListFragment in selection mode and is opened for a result with a type extra.
 * Type 1 titles the screen for choosing a sender address. Any other value titles it for recipient
 * history, including the default -1 used when the extra is missing. The type is also handed to the
 * fragment.
 */
package com.mivabex.tang.ui.address;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mivabex.tang.R;
import com.mivabex.tang.ui.BaseFragmentActivity;
import com.mivabex.tang.view.CustomTitleLayout;

public class SelectAddressActivity extends BaseFragmentActivity {

    public static final String EXTRA_TYPE = "type";

    AddressListFragment fragment;

    int type;

    public static void show(Activity context, int requeCode, int type) {
        Intent intent = new Intent(context, SelectAddressActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_TYPE, type);
        context.startActivityForResult(intent, requeCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_select_address_layout);
        // parseData must come first, because initView reads type for the title and the fragment.
        parseData();
        initView();
    }

    private void initView() {
        title = (CustomTitleLayout) findViewById(R.id.title);
        if (type == 1) {
            title.setMidText("选择寄件人地址");
        } else {
            title.setMidText("历史收件人");
        }
        // INVISIBLE hides the right button but keeps its space in the title bar.
        title.getRightLayout().setVisibility(View.INVISIBLE);
        title.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        // A recreated activity keeps the list it had rather than adding a second one.
        fragment = (AddressListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = new AddressListFragment(type);
            fragment.setSelect(true);
            this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment).commit();
        }
        // Shows the fragment in a separate transaction, whether it was just added or found again
        // after recreation.
        this.getSupportFragmentManager().beginTransaction().show(fragment)
                .commit();
    }

    private void parseData() {
        type = getIntent().getIntExtra(EXTRA_TYPE, -1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
