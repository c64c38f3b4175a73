package cn.tallavo.bmconfig.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.tallavo.bmconfig.AdResIds;
import cn.tallavo.bmconfig.R;

/**
 * The SDK's ad dialog: a title, a message and one action button.
 */
public class AdDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final Button button;

    public AdDialog(Context context) {
        super(context, R.style.CustomDialog);
        setContentView(AdResIds.layout.ad_dialog);
        titleView = (TextView) findViewById(R.id.ad_dialog_title);
        messageView = (TextView) findViewById(R.id.ad_dialog_msg);
        button = (Button) findViewById(R.id.ad_dialog_btn);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    /** With dismiss the dialog closes before the listener runs. */
    public void setButton(int textRes, final View.OnClickListener listener, final boolean dismiss) {
        button.setText(textRes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismiss) {
                    dismiss();
                }
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public Button getButton() {
        return button;
    }
}
