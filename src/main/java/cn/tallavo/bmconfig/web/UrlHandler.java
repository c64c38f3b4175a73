package cn.tallavo.bmconfig.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links that are not web pages (tel:, sms:, market: and the like) to the apps that open
 * them.
 */
public class UrlHandler {
    private static final String[] SCHEMES = {"tel:", "sms:", "smsto:", "mms:", "market:", "geo:", "weixin:", "alipays:"};

    private final Activity activity;

    public UrlHandler(Activity activity) {
        this.activity = activity;
    }

    /** True when the url was one of these schemes; it is then opened by its app when there is one. */
    public boolean handle(String url) {
        for (String scheme : SCHEMES) {
            if (url.startsWith(scheme)) {
                String action = scheme.equals("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW;
                try {
                    activity.startActivity(new Intent(action, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }
        }
        return false;
    }

    public static Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc);
        intent.setType("message/rfc822");
        return intent;
    }
}
