package cn.tallavo.bmconfig.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.vellatia.wifipoint.common.CommonDialog;

/**
 * The SDK's ad dialog: the app's CommonDialog with a title, a message and one action button.
 */
public class AdDialog extends CommonDialog {

    public AdDialog(Context context) {
        super(context);
    }

    public void setMessage(CharSequence message) {
        showMessage(message);
    }

    /** With dismiss the dialog closes before the listener runs. */
    public void setButton(int textRes, View.OnClickListener listener, boolean dismiss) {
        setOkButton(textRes, listener, dismiss);
    }

    public Button getButton() {
        return getOkButton();
    }
}
