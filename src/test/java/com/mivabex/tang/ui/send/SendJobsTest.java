package com.mivabex.tang.ui.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AddressModel;
import com.mivabex.tang.db.dao.AddressDaoHelper;
import com.mivabex.tang.ui.address.SelectAddressActivity;
import com.mivabex.tang.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SendJobsTest extends SendTestBase {

    private static String next(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void job14_sendButtonWaitsForAFixThenRoutesBySenderAndReceivers() throws Exception {
        fix(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(main.findViewById(R.id.call_bt).isEnabled());
        assertNull(AppEnv.latLng);

        fix(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View send = main.findViewById(R.id.call_bt);
        waitFor(send::isEnabled);
        assertEquals(30.2741, AppEnv.latLng.latitude, 1e-9);
        send.performClick();
        assertEquals(AddSenderAddressActivity.class.getName(), next(main));

        bind("13800000014");
        send.performClick();
        assertEquals(AddReceiverAddressActivity.class.getName(), next(main));
        AddressModel receiver = new AddressModel("李四", "13900000014", "天目山路2号");
        receiver.setIs_sender(0);
        AddressDaoHelper.getInstance().insert(receiver);
        send.performClick();
        assertEquals(SelectAddressActivity.class.getName(), next(main));
    }
}
