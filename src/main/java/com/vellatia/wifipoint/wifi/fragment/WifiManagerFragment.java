/*
 * Shows the current Wi-Fi connection, a safety verdict and nearby networks, and lets the user
 * connect, type a password, or read and share a saved one. WiFiManager reports connection, list
 * and radio changes through the WifiStateListener methods, which only wrap them as messages;
 * handler applies them to the views and drops them once the activity is finishing. Safety checks
 * run on a worker thread through SafeChecker, whose callback folds case results into isSafe before
 * posting MSG_SAFE_CHANGE. onResume and onStop switch the manager active and inactive, and
 * onDestroyView detaches the listener that onCreateView attached.
 */
package com.vellatia.wifipoint.wifi.fragment;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.tallavo.bmconfig.AdSdk;
import com.vellatia.wifipoint.common.CommonDialog;
import com.vellatia.wifipoint.common.PrefsHelper;
import com.vellatia.wifipoint.common.analytics.AnalyticsReporter;
import com.vellatia.wifipoint.safe.SafeCallback;
import com.vellatia.wifipoint.safe.SafeChecker;
import com.vellatia.wifipoint.util.AdRecommendHelper;
import com.vellatia.wifipoint.util.ClipboardHelper;
import com.vellatia.wifipoint.util.LogUtils;
import com.vellatia.wifipoint.view.StickyLayout;
import com.vellatia.wifipoint.wifi.ShareWifiActivity;
import com.vellatia.wifipoint.wifi.WiFiManager;
import com.vellatia.wifipoint.wifi.WiFiSafeActivity;
import com.vellatia.wifipoint.wifi.WifiItem;
import com.vellatia.wifipoint.wifi.WifiListAdapter;
import com.buqie.wifipwdtools.R;
import com.dalmenia.android.common.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiManagerFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        StickyLayout.OnGiveUpTouchEventListener, StickyLayout.OnHeaderHeightUpdateListener, WiFiManager.WifiStateListener {

    private static final String TAG = "WifiManagerActivity";
    private static final boolean DEBUG = true;
    /**
     * Message codes for handler: each of the three WifiStateListener callbacks and the safety
     * callback sends one of these.
     */
    private static final int MSG_CONNECT_CHANGE = 0x1;
    private static final int MSG_WIFI_LIST = 0x2;
    private static final int MSG_STATE_CHANGE = 0x3;
    private static final int MSG_SAFE_CHANGE = 0x4;

    private ListView wifiListView;
    private WifiListAdapter wifiAdapter;
    private String[] editMenuItems;
    private String[] noSaveMenuItems;
    private WiFiManager wifiManager;
    private StickyLayout stickyLayout;
    private Button connectButton;
    private FrameLayout wifiStateLayout;
    private ImageView wifiStateImage;
    private TextView connectedNameText;
    private TextView safeStateText;
    /**
     * Verdict of the latest safety check; safeCallback writes it while the check runs, and handler
     * reads it on MSG_SAFE_CHANGE.
     */
    private boolean isSafe = true;
    /**
     * Guards checkSafety against overlapping runs; it is volatile because the worker thread clears
     * it outside the synchronized method.
     */
    private volatile boolean isChecking = false;
    /**
     * Full header height in pixels, from 240dp; onHeaderHeightUpdate only animates when
     * StickyLayout reports this as its maximum.
     */
    private int headerHeight;
    /**
     * Collapsed header height from 64dp, also handed to StickyLayout as its minimum.
     */
    private int minHeaderHeight;
    private SafeChecker safeChecker;
    private SafeCallback safeCallback = new SafeCallback() {

        @Override
        public void onCheckStart() {
            // Resets the verdict so results from an earlier check do not carry over.
            isSafe = true;
        }

        @Override
        public void onStatus(boolean ok, String s) {

        }

        @Override
        public void onScore(int payScore) {

        }

        @Override
        public void onRootResult(boolean rooted) {

        }

        @Override
        public void onCaseResult(int caseIndex, boolean result) {
            // isSafe latches within a check. Once any case reports false it stays false until
            // the next check starts.
            isSafe = isSafe ? result : isSafe;
        }

        @Override
        public void onCheckFinish() {
            // The UI update goes through handler rather than being done here, since check() runs
            // on the worker thread started by checkSafety.
            handler.sendEmptyMessage(MSG_SAFE_CHANGE);
        }

    };
    private CommonDialog listDialog;
    private SimpleAdapter dialogAdapter;
    /**
     * Last known connection; a tapped saved network is compared against it so Connect skips the
     * network already in use.
     */
    private WifiItem connectedWifi;
    private CommonDialog connectDialog;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment; every view change from listener callbacks and worker threads passes
     * through it.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages sent before the activity went away are still delivered, so they are dropped
            // here rather than touching the views of a closing screen.
            if (getActivity() == null || getActivity().isFinishing())
                return;
            switch (msg.what) {
                case MSG_CONNECT_CHANGE:
                    // refreshState then reads connectedWifi again from the manager, so the message
                    // value only lasts until that call; checkSafety starts a check for the new
                    // connection.
                    connectedWifi = (WifiItem) msg.obj;
                    refreshState();
                    checkSafety();
                    break;
                case MSG_WIFI_LIST:
                    if (wifiAdapter != null) {
                        // onWifiListChange is the only sender of MSG_WIFI_LIST and puts the
                        // List<WifiItem> it received here, possibly null.
                        List<WifiItem> items = (List<WifiItem>) msg.obj;
                        wifiAdapter.setItems(items);
                    }
                    break;
                case MSG_STATE_CHANGE:
                    // arg1 carries a WifiManager.WIFI_STATE_* value; only the two changing states
                    // get a toast, while every state refreshes the header and calls
                    // wifiManager.refresh(true).
                    int state = msg.arg1;
                    if (WifiManager.WIFI_STATE_ENABLING == state) {
                        Toast.makeText(activity,
                                R.string.wifi_enabling,
                                Toast.LENGTH_SHORT).show();
                    } else if (WifiManager.WIFI_STATE_DISABLING == state) {
                        Toast.makeText(activity,
                                R.string.wifi_disabling,
                                Toast.LENGTH_SHORT).show();
                    }
                    refreshState();
                    wifiManager.refresh(true);
                    break;
                case MSG_SAFE_CHANGE:
                    // Green text and the safe icon when no case of the finished check reported
                    // false; otherwise the danger text and icon.
                    if (isSafe) {
                        safeStateText.setText(R.string.connected_safe);
                        safeStateText.setTextColor(getResources().getColor(R.color.common_green));
                        wifiStateImage.setImageResource(R.mipmap.ic_wifi_safe);
                    } else {
                        safeStateText.setText(R.string.connected_danger);
                        safeStateText.setTextColor(getResources().getColor(R.color.error_stroke));
                        wifiStateImage.setImageResource(R.mipmap.ic_wifi_danger);
                    }
                    break;
            }
        }
    };

    public WifiManagerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root check and its analytics event run once; the stored flag stops later onCreate
        // calls from repeating them.
        if (!PrefsHelper.isRootReported(activity)) {
            if (ClipboardHelper.hasRoot(true)) {
                AnalyticsReporter.onEvent(activity, "root");
            } else {
                AnalyticsReporter.onEvent(activity, "mroot");
            }
            PrefsHelper.setRootReported(activity, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.wifimgr_activity, container, false);
        wifiListView = (ListView) findView(R.id.listview);
        connectedNameText = (TextView) findView(R.id.connected_wifi_name);
        safeStateText = (TextView) findView(R.id.wifi_safe);
        stickyLayout = (StickyLayout) findView(R.id.stickylayout);
        stickyLayout.setOnGiveUpTouchEventListener(this);
        stickyLayout.setOnHeaderHeightUpdateListener(this);
        headerHeight = ClipboardHelper.dpToPx(240.0F, getResources());
        minHeaderHeight = ClipboardHelper.dpToPx(64.0F, getResources());
        stickyLayout.setMinHeight(minHeaderHeight);

        wifiStateLayout = (FrameLayout) findView(R.id.wifi_state_layout);
        wifiStateLayout.setOnClickListener(this);
        wifiStateImage = (ImageView) findView(R.id.wifi_state_img);

        connectButton = (Button) findView(R.id.connect_wifi_btn);
        connectButton.setOnClickListener(this);
        wifiAdapter = new WifiListAdapter(activity);
        wifiListView.setAdapter(wifiAdapter);
        wifiListView.setOnItemClickListener(this);
        editMenuItems = getResources().getStringArray(R.array.wifi_edit_dialog);
        noSaveMenuItems = getResources().getStringArray(R.array.nosave_wifi_dialog);
        // The checker and manager must exist before refreshState and checkSafety below, which both
        // use them; the listener is attached first so later changes reach handler.
        safeChecker = new SafeChecker(getActivity(), safeCallback);
        wifiManager = WiFiManager.getInstance(activity);
        wifiManager.setWifiStateListener(this);
        refreshState();
        checkSafety();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // setActive(true) here and setActive(false) in onStop bracket the visible period, and
        // refresh(true) updates the list on every return to the screen.
        wifiManager.setActive(true);
        wifiManager.refresh(true);
        AnalyticsReporter.onPageStart(activity, "WiFiMainFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsReporter.onPageEnd(activity, "WiFiMainFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        wifiManager.setActive(false);
        PrefsHelper.saveState(activity, "");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView sets the listener again when the view comes back.
        wifiManager.setWifiStateListener(null);
    }

    // Runs the safety check on a background thread, at most one at a time
    private synchronized void checkSafety() {
        // A call made while a check is running is dropped, not queued; a new run resets isSafe
        // in onCheckStart.
        if (!isChecking) {
            isChecking = true;
            // The worker clears isChecking after check() returns, so only calls made after that
            // start a new run; two connection changes during one check give a single run.
            new Thread() {

                public void run() {
                    safeChecker.check();
                    isChecking = false;
                }

            }.start();
        }
    }

    /**
     * Reads connection and radio state from the manager each time. With Wi-Fi off the list and
     * safety text are hidden and the connect button shown; with Wi-Fi on but nothing connected,
     * the list shows with the no-connection name text.
     */
    private void refreshState() {
        connectedWifi = wifiManager.getConnectedWifi();
        if (wifiManager.isWifiEnabled() && connectedWifi != null) {
            connectedNameText.setText(getString(R.string.connected_wifi, connectedWifi.ssid));
        } else {
            connectedNameText.setText(R.string.no_connect_wifi);
        }

        if (wifiManager.isWifiEnabled()) {
            wifiListView.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.GONE);
            safeStateText.setVisibility(View.VISIBLE);
        } else {
            wifiListView.setVisibility(View.GONE);
            connectButton.setVisibility(View.VISIBLE);
            safeStateText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == wifiStateLayout) {
            Intent intent = new Intent(activity, WiFiSafeActivity.class);
            startActivity(intent);
        } else if (v == connectButton) {
            wifiManager.openWifi();
        }

    }

    @Override
    public void onConnectChange(WifiItem connectedWifi) {
        // Listener methods only package data into messages, and handler applies them, which keeps
        // view access on its thread whichever thread WiFiManager calls from.
        Message msg = handler.obtainMessage();
        msg.obj = connectedWifi;
        msg.what = MSG_CONNECT_CHANGE;
        handler.sendMessage(msg);
    }

    @Override
    public void onWifiListChange(List<WifiItem> items) {
        Message msg = handler.obtainMessage();
        msg.obj = items;
        msg.what = MSG_WIFI_LIST;
        handler.sendMessage(msg);
        if (DEBUG)
            LogUtils.log(TAG, "Refresh wifi info ，size = " + (items == null ? 0 : items.size()));
    }

    @Override
    public void onStateChange(int state) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_STATE_CHANGE;
        msg.arg1 = state;
        handler.sendMessage(msg);
    }


    /**
     * Reuses one CommonDialog for both menus and rebuilds its adapter on each call, wrapping each
     * label in a single-key map under "item". The caller sets the click listener on the returned
     * ListView, so the menu actions live at the call sites.
     */
    private ListView showMenuDialog(WifiItem item, String[] items) {
        if (null == listDialog) {
            listDialog = new CommonDialog(activity);
        }
        List<Map<String, String>> data = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            Map<String, String> map = new HashMap<>();
            map.put("item", items[i]);
            data.add(map);
        }
        dialogAdapter = new SimpleAdapter(activity, data, R.layout.wifi_editdialog_item,
                new String[]{"item"}, new int[]{R.id.text});
        ListView listView = listDialog.showSelectableList(dialogAdapter, -1);
        listDialog.show();
        return listView;
    }

    private void showConnectDialog(final WifiItem item) {
        if (item == null) {
            return;
        }
        // The dialog object is reused, but a new content view is inflated on each call, so a
        // password typed for one network does not show up for the next.
        if (connectDialog == null) {
            connectDialog = new CommonDialog(activity);
        }

        connectDialog.setTitle("连接 \"" + item.ssid + "\"");
        View contentView = connectDialog.getLayoutInflater().inflate(R
                .layout.connect_wifi_dialog, null);
        final EditText pwdView = (EditText) contentView.findViewById(R.id.pwd);
        connectDialog.setContentView(contentView);
        connectDialog.setOkButton(R.string.connect, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String pwd = pwdView.getText().toString();
                // An empty password keeps the dialog open with a toast; otherwise the manager
                // connects and the dialog closes.
                if (TextUtils.isEmpty(pwd)) {
                    Toast.makeText(activity, "密码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    wifiManager.connectWithPassword(item, pwd);
                    connectDialog.dismiss();
                }
            }
        }, false);
        connectDialog.setCancelButton(R.string.common_cancel, null);
        connectDialog.show();
    }

    /**
     * Called from a worker thread: requestRoot is tried only when ClipboardHelper.hasRoot(true) is
     * true, and the no-root feedback is posted to handler because it touches the UI. The root-ad
     * download runs whenever root is missing, and the toast only when AdSdk is enabled.
     */
    private boolean checkRoot() {
        boolean hasRoot;
        if (ClipboardHelper.hasRoot(true)) {
            hasRoot = wifiManager.requestRoot();
        } else {
            hasRoot = false;
        }
        if (!hasRoot) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    AdRecommendHelper.autoDownloadRootAd(activity);
                    if (AdSdk.isEnabled()) {
                        Toast.makeText(activity, R.string.no_root_tips, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        return hasRoot;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == wifiListView) {
            final WifiItem item = (WifiItem) wifiAdapter.getItem(position);
            // hasNetworkId marks a saved network, which gets the edit menu with view-password at
            // position 0 and connect at position 1; any other network takes the new-network path
            // below.
            if (item.hasNetworkId) {
                // 显示编辑窗口
                ListView list = showMenuDialog(item, editMenuItems);
                if (list != null) {
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            listDialog.dismiss();
                            if (position == 0) {
                                // 查看密码
                                new Thread() {

                                    public void run() {
                                        // The password lookup, and a root request if needed, run
                                        // off the UI thread; the result is then read again and
                                        // acted on inside handler.
                                        final String name = item != null ? item.ssid : "";
                                        if (!TextUtils.isEmpty(name)) {
                                            // A one-element array lets the posted Runnable assign
                                            // the password, since captured locals must be final.
                                            final String[] wifiPwd = new String[]{wifiManager
                                                    .getPassword(name)};
                                            if (TextUtils.isEmpty(wifiPwd[0])) {
                                                // An empty result triggers a root request, after
                                                // which the second getPassword inside handler may
                                                // succeed.
                                                checkRoot();
                                            }
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    wifiPwd[0] = wifiManager.getPassword(name);
                                                    // A non-null password opens ShareWifiActivity; null
                                                    // means it is still unreadable, and the toast text
                                                    // depends on whether AdSdk is enabled.
                                                    if (wifiPwd[0] != null) {
                                                        // 获取密码成功
                                                        shareWifi(name, wifiPwd[0]);
                                                    } else {
                                                        if (AdSdk.isEnabled()) {
                                                            Toast.makeText(activity, R.string
                                                                    .no_root_tips, Toast.LENGTH_SHORT)
                                                                    .show();
                                                        } else {
                                                            Toast.makeText(activity, "该密码加密级别较高，当前算法无法解析...", Toast
                                                                    .LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }


                                }.start();
                            } else if (position == 1) {
                                // 连接
                                if (connectedWifi == null
                                        || !item.ssid.equals(connectedWifi.ssid)) {
                                    // Skips connecting when the tapped network's SSID already
                                    // matches the current connection.
                                    wifiManager.connect(item);
                                }

                            }
                            listDialog.dismiss();
                        }
                    });
                }
            } else {
                // 新wifi
                if (item.security == WifiItem.SECURITY_OWE
                        || item.security == WifiItem.SECURITY_NONE) {
                    // Open and OWE networks connect without a password. WEP and PSK ones offer a
                    // menu whose first entry asks for one. Any other security opens the system
                    // Wi-Fi settings.
                    wifiManager.connectWithPassword(item, null);
                } else if (item.security == WifiItem.SECURITY_WEP
                        || item.security == WifiItem.SECURITY_PSK) {
                    // For WEP and PSK, the menu's first entry opens the password dialog and any
                    // other choice just closes the menu.
                    ListView list = showMenuDialog(item, noSaveMenuItems);
                    if (list != null) {
                        list.setOnItemClickListener(new AdapterView
                                .OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int
                                    position, long id) {
                                if (position == 0) {
                                    showConnectDialog(item);
                                }

                                listDialog.dismiss();
                            }
                        });
                    }
                } else {
                    Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    activity.startActivity(wifiSettingsIntent);
                }
            }

        }
    }

    /**
     * Hands the SSID and the plain password to ShareWifiActivity as the "name" and "pwd" extras.
     */
    private void shareWifi(String name, String pwd) {
        Intent intent = new Intent(activity, ShareWifiActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("pwd", pwd);
        activity.startActivity(intent);
    }

    /**
     * Returning true lets StickyLayout take the gesture, which happens only when the list's first
     * row sits at the top, fully in place, so the list cannot scroll further up. An empty list has
     * no child 0 and returns false.
     */
    @Override
    public boolean giveUpTouchEvent(MotionEvent event) {
        if (wifiListView.getFirstVisiblePosition() == 0) {
            View view = wifiListView.getChildAt(0);
            if (view != null && view.getTop() >= 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onHeaderHeightUpdate(int maxHeight, int curHeight) {
        // Other maximums are ignored, so the badge only animates for the 240dp header set in
        // onCreateView.
        if (maxHeight == headerHeight) {
            // Maps the current height linearly between min and max onto 0..1. With min 64, max 240
            // and cur 152: scale = 88/176 = 0.5, so the state badge is drawn at half size and half
            // opacity.
            float scale = (float) (curHeight - stickyLayout.getMinHeight()) / (maxHeight - stickyLayout
                    .getMinHeight());
            com.nineoldandroids.view.ViewHelper.setScaleX(wifiStateLayout, scale);
            com.nineoldandroids.view.ViewHelper.setScaleY(wifiStateLayout, scale);
            // -minHeaderHeight / 2 is computed in int before the float multiply: with min 64 it is
            // -32, so the badge moves up 16px at scale 0.5, up 32px at scale 0, and not at all at
            // scale 1.
            com.nineoldandroids.view.ViewHelper.setTranslationY(wifiStateLayout, -minHeaderHeight / 2 * (1 - scale));
            com.nineoldandroids.view.ViewHelper.setAlpha(wifiStateLayout, scale);
        }
    }
}
