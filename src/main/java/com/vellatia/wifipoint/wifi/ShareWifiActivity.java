/*
 * Shows a WiFi network's name and password, taken from the launching intent, and lets the user
 * share them through a radial sub-button menu: WeChat, a generic text share, or the clipboard.
 * onCreate reads the extras, fills the labels and toolbar, and may show a lock-screen
 * recommendation, at most once per six hours as tracked in preferences. The menu's buttons are
 * built in onWindowFocusChanged, and onClick maps each button index to a share action. onResume
 * and onPause bracket page-time analytics for the screen.
 */
package com.vellatia.wifipoint.wifi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.vellatia.wifipoint.ad.AdManager;
import com.vellatia.wifipoint.common.analytics.AnalyticsReporter;
import com.vellatia.wifipoint.common.CommonDialog;
import com.vellatia.wifipoint.common.PrefsHelper;
import com.vellatia.wifipoint.util.AdRecommendHelper;
import com.vellatia.wifipoint.util.ClipboardHelper;
import com.vellatia.wifipoint.util.ShareHelper;
import com.buqie.wifipwdtools.R;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.b.f;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ShareWifiActivity extends ActionBarActivity implements BoomMenuButton.d {
    private TextView nameView, pwdView;
    private Toolbar toolbar;
    private BoomMenuButton boomMenu;

    /**
     * Set once in onCreate from the "name" and "pwd" extras. Both the labels and buildShareText
     * read them, so a missing extra appears as the text "null".
     */
    private String wifiName, wifiPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);
        AnalyticsReporter.onEvent(this, "shares");
        nameView = (TextView) findViewById(R.id.name);
        pwdView = (TextView) findViewById(R.id.pwd);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        boomMenu = (BoomMenuButton) findViewById(R.id.boom);

        wifiName = getIntent().getStringExtra("name");
        wifiPwd = getIntent().getStringExtra("pwd");

        nameView.setText(getString(R.string.wifi_name, wifiName));
        pwdView.setText(getString(R.string.wifi_pwd, wifiPwd));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("WiFi密码分享");

        // The incremented count is written back only when the recommendation actually shows, so it
        // counts shows, not visits: a stored 3 becomes 4 only on a launch that pops the
        // recommendation.
        int lockAdTimes = PrefsHelper.getInt(this, "lockad_count", 0);
        lockAdTimes += 1;
        // 距上次弹出超过6小时才再次弹出
        long startTime = PrefsHelper.getLong(this, "lockad_pop", 0L);
        long current = System.currentTimeMillis();
        // Six hours is 21,600,000 ms. Because "lockad_pop" defaults to 0, the first launch always
        // passes the check and shows the recommendation.
        long delta = 6 * 60 * 60 * 1000L;
        if (current - startTime > delta) {
            AdRecommendHelper.showLockRecommend(this);
            PrefsHelper.putLong(this, "lockad_pop", System.currentTimeMillis());
            PrefsHelper.putInt(this, "lockad_count", lockAdTimes);
        }

        // The activity is its own listener, so sub-button taps arrive at onClick(int) below as
        // indices.
        boomMenu.setOnSubButtonClickListener(this);
        boomMenu.b(5.0F, 5.0F);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The order of drawables, labels and color rows defines the button indices that onClick
        // relies on: 0 is WeChat, 1 is SMS, 2 is copy. Since this runs on every focus change, the
        // menu is rebuilt each time the window regains or loses focus.
        Drawable[] drawables = new Drawable[]{
                getResources().getDrawable(R.mipmap.weixinicon),
                getResources().getDrawable(R.mipmap.smsicon),
                getResources().getDrawable(R.mipmap.copylinkicon)
        };
        String[] subTexts = new String[]{"微信", "短信", "复制"};
        // Each button's row holds the same color in both of its slots.
        int[][] colors = new int[3][2];
        colors[0][0] = getResources().getColor(R.color.common_green);
        colors[0][1] = getResources().getColor(R.color.common_green);
        colors[1][0] = getResources().getColor(R.color.primary);
        colors[1][1] = getResources().getColor(R.color.primary);
        colors[2][0] = getResources().getColor(R.color.sienna);
        colors[2][1] = getResources().getColor(R.color.sienna);

        boomMenu.a(drawables, subTexts, colors, com.nightonke.boommenu.b.b_2.CIRCLE, com.nightonke.boommenu.b.a_2.PARABOLA, f.CIRCLE_3_1,
                null, null, null, null, null, null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsReporter.onPageStart(this, "ShareActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsReporter.onPageEnd(this, "ShareActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void showAdDialog(){
        CommonDialog dialog = new CommonDialog(this);
        dialog.showMessage("密码已经分享了，再分享点应用给朋友吧：）");
        // Tapping OK hands off to AdManager to share this app itself, not the WiFi details.
        dialog.setOkButton(R.string.share_ad_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdManager.getInstance(ShareWifiActivity.this).shareApp(ShareWifiActivity.this);
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Captures the window's decor view through its drawing cache and writes it as PNG under the
     * external storage root. It returns the file path, or null if any step throws.
     */
    private String saveScreenshot() {
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        Bitmap bmpScreenshot = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);

        View v = this.getWindow().getDecorView();
        v.setDrawingCacheEnabled(true);
        bmpScreenshot = v.getDrawingCache();

        String filePath = getStorageDir() + "/tjfwifi/screen";
        File dir = null;
        File file = null;

        try {
            dir = new File(filePath);
            // The fixed file name means each capture overwrites the previous one.
            filePath = filePath + "/Screen_1.png";
            file = new File(filePath);
            if (!dir.exists())
                dir.mkdirs();

            if (!file.exists())
                file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file);
            if (fos != null) {
                bmpScreenshot.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            file = null;
            e.printStackTrace();
        }
        return (file == null) ? null : filePath;
    }

    private String getStorageDir() {
        File sdcardDir = null;
        // The external storage root is looked up only when its state reports mounted.
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdcardDir = Environment.getExternalStorageDirectory();
        }
        return sdcardDir.toString();
    }

    private String buildShareText() {
        // For a name "Home" and password "1234" this yields "WiFi名称：Home  密码：1234", with two
        // spaces before the password label.
        return "WiFi名称：" + wifiName + "  密码：" + wifiPwd;
    }

    @Override
    public void onClick(int buttonIndex) {
        Map<String, Object> map = new HashMap<>();
        if (buttonIndex == 2) {
            ClipboardHelper.copyWifiInfo(this, wifiName, wifiPwd);
            map.put("app", "复制");
        } else if (buttonIndex == 1) {
            ShareHelper.shareText(this, buildShareText());
            map.put("app", "短信");
        } else if (buttonIndex == 0) {
            ShareHelper.shareToApp(this, "com.tencent.mm", buildShareText());
            map.put("app", "微信");
        }
    }
}
