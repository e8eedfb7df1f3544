/*
 * Shows toasts through one shared Toast built from the application context, so a new message
 * replaces the text and duration of the current toast instead of queueing another.
 */
package common.utils;

import android.text.TextUtils;
import android.widget.Toast;

import com.mivabex.tang.MainApplication;

public class ToastUtil {

	private static volatile Toast mToast = null;

	public static void showToast(String text, int duration) {

        // Null or empty text is ignored; the resource-id overload below has no such check.
        if(!TextUtils.isEmpty(text)) {
            if (mToast == null) {
                mToast = Toast.makeText(MainApplication.getContext(), text,
                        duration);
            } else {
                mToast.setText(text);
                mToast.setDuration(duration);
            }
            mToast.show();
        }
	}
	
	public static void showToast(int textRid, int duration) {
		if (mToast == null) {
			mToast = Toast.makeText(MainApplication.getContext(), textRid,
					duration);
		} else {
			mToast.setText(textRid);
			mToast.setDuration(duration);
		}
		mToast.show();
	}	
}
