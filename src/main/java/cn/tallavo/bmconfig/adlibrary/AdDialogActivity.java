/*
 * Shows the first ad of the slot named in extra "adid" as the SDK's dialog, reports it shown, and
 * finishes when the dialog goes away or when the slot has no ads.
 */
package cn.tallavo.bmconfig.adlibrary;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import cn.tallavo.bmconfig.AdResIds;
import cn.tallavo.bmconfig.ad.AdManager;
import cn.tallavo.bmconfig.ad.AdTracker;
import cn.tallavo.bmconfig.dialog.AdDialog;

import java.util.List;

/**
 * The POP ad: shows the first ad of the slot in extra "adid" as the SDK's dialog, and closes with it.
 */
public class AdDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null list and an empty list are handled the same way below.
        List<AdManager.AdInfo> list = AdManager.loadAds(this, getIntent().getStringExtra("adid"));
        if (list == null || list.isEmpty()) {
            finish();
            return;
        }
        final AdManager.AdInfo ad = list.get(0);
        AdDialog dialog = new AdDialog(this);
        // Uses the ad's "title" extra, falling back to "提示" when it has none.
        dialog.setTitle(ad.extra.get("title") != null ? ad.extra.get("title") : "提示");
        dialog.setMessage(Html.fromHtml(ad.msg));
        // Runs before the button text is chosen, since that choice reads ad.downloaded.
        AdManager.checkDownloaded(this, ad);
        // A download ad already downloaded gets start_install, one not yet downloaded gets
        // goto_download, and any other action gets goto_web; a non-empty actionText then replaces
        // the text.
        dialog.setButton(ad.action == AdManager.AdInfo.AdAction.DOWNLOAD ? (ad.downloaded ? AdResIds.string.start_install : AdResIds.string.goto_download) : AdResIds.string.goto_web,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ad.performAction(AdDialogActivity.this);
                    }
                }, true);
        if (!TextUtils.isEmpty(ad.actionText)) {
            dialog.getButton().setText(ad.actionText);
        }
        // Closing the dialog, whether by its button or by back, finishes the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
        AdTracker.reportAd(this, "show", ad);
    }
}
