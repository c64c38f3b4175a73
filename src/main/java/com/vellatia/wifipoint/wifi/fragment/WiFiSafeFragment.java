/*
 * Runs a WiFi security scan on a background thread and shows it as a checklist that grows as
 * checks run, ending in a safe or danger verdict. SafeChecker reports through checkListener, which
 * turns each callback into a message for resultHandler, so every view change happens on the
 * handler's thread. A scan arrives as a reset, then running and result reports per check type,
 * then done. The handler creates rows on demand through getCheckItem, folds each result into the
 * shared safe flag, and on done starts a reveal animation whose progress callback swaps the status
 * icon. onResume starts a new scan when the connected network has changed.
 */
package com.vellatia.wifipoint.wifi.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellatia.wifipoint.common.analytics.AnalyticsReporter;
import com.vellatia.wifipoint.safe.SafeCallback;
import com.vellatia.wifipoint.safe.SafeChecker;
import com.vellatia.wifipoint.view.RevealAnimation;
import com.vellatia.wifipoint.view.WiFiCheckItem;
import com.vellatia.wifipoint.wifi.WiFiManager;
import com.vellatia.wifipoint.wifi.WifiItem;
import com.buqie.wifipwdtools.R;
import com.dalmenia.android.common.BaseFragment;

public class WiFiSafeFragment extends BaseFragment implements View.OnClickListener, RevealAnimation.RevealListener {
    /**
     * Message codes for resultHandler, one per SafeCallback event that changes the screen;
     * onWifiStateChanged and onWifiInfo send none.
     */
    private static final int MSG_RESET_SCAN = 1;
    private static final int MSG_ITEM_RUNNING = 2;
    private static final int MSG_ITEM_RESULT = 3;
    private static final int MSG_SCAN_DONE = 4;

    private FrameLayout stateBackground;
    private ImageView stateImage;
    private TextView stateText;
    private Button fixButton;
    private LinearLayout checkList;
    private WiFiCheckItem netOnlineItem;
    private WiFiCheckItem encryptionItem;
    private WiFiCheckItem dnsItem;
    private WiFiCheckItem dmzItem;
    private WiFiCheckItem arpItem;
    private WiFiCheckItem fakeItem;
    private Button connectWifiButton;
    private ScrollView checkListScroll;
    private LinearLayout noWifiLayout;
    private SafeChecker safeChecker;
    private WifiItem wifiInfo;
    private RevealAnimation revealAnimation = null;
    /**
     * Overall verdict of the current scan: it starts true, turns false on the first unsafe result,
     * and stays false until the next reset.
     */
    private boolean safe = true;
    /**
     * Result of check type 4, held until type 8 arrives so the shared DNS row can show both at
     * once; it is reset to false when each scan starts.
     */
    private boolean dnsSafe;

    /**
     * Runs on whatever thread SafeChecker calls from, so it only packs each event into a Message
     * (type in arg1, result as 1 or 0 in arg2) and leaves all view work to resultHandler.
     */
    private SafeCallback checkListener = new SafeCallback() {
        @Override
        public void onScanReset() {
            resultHandler.sendEmptyMessage(MSG_RESET_SCAN);
        }

        @Override
        public void onWifiStateChanged(boolean safe) {

        }

        @Override
        public void onWifiInfo(boolean encryption, final String ssid) {

        }

        @Override
        public void onItemRunning(int type) {
            Message msg = resultHandler.obtainMessage();
            msg.arg1 = type;
            msg.what = MSG_ITEM_RUNNING;
            resultHandler.sendMessage(msg);
        }

        @Override
        public void onItemResult(int type, boolean itemSafe) {
            Message msg = resultHandler.obtainMessage();
            msg.arg1 = type;
            msg.arg2 = itemSafe ? 1 : 0;
            msg.what = MSG_ITEM_RESULT;
            resultHandler.sendMessage(msg);
        }

        @Override
        public void onScanDone() {
            resultHandler.sendEmptyMessage(MSG_SCAN_DONE);
        }
    };
    /**
     * Built with the no-argument Handler constructor, so it handles messages on the Looper of the
     * thread that constructs the fragment.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages still queued after the fragment has lost its activity, or while the
            // activity is finishing, are dropped, because row creation, getString and the view
            // updates below need a live activity.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_ITEM_RUNNING:
                    int runningType = msg.arg1;
                    // Creates the row if this type has not been seen in the current scan, so rows
                    // appear in the order the checks start.
                    WiFiCheckItem runningItem = getCheckItem(runningType);
                    if (runningItem != null) {
                        runningItem.setChecking();
                    }
                    break;
                case MSG_ITEM_RESULT:
                    int resultType = msg.arg1;
                    boolean resultItemSafe = msg.arg2 == 1;
                    // Logical AND of all results so far; for example, results true, false, true
                    // leave safe false. The verdict is updated before the row lookup, so a type
                    // with no row still counts.
                    safe = safe ? resultItemSafe : safe;
                    WiFiCheckItem resultItem = getCheckItem(resultType);
                    if (resultItem != null) {
                        switch (resultType) {
                            case 4:
                                // first half of the DNS check, shown together with type 8
                                dnsSafe = resultItemSafe;
                                break;
                            // Type 8 decides the shared DNS row. The row shows safe only if type 4
                            // also reported safe in this scan, so a missing or unsafe type 4 shows
                            // danger.
                            case 8:
                                if (dnsSafe && resultItemSafe) {
                                    resultItem.setSafe();
                                } else {
                                    resultItem.setDanger();
                                }
                                break;
                            // Every other type sets its own row directly from its own result.
                            default:
                                if (resultItemSafe) {
                                    resultItem.setSafe();
                                } else {
                                    resultItem.setDanger();
                                }
                                break;

                        }
                    }
                    break;
                case MSG_SCAN_DONE:
                    showResult();
                    break;
                case MSG_RESET_SCAN:
                    // Nulling the row fields lets getCheckItem build fresh rows in the order the
                    // next scan reports them, and the new scan's verdict starts safe.
                    checkList.removeAllViews();
                    safe = true;
                    dnsSafe = false;
                    netOnlineItem = null;
                    dnsItem = null;
                    dmzItem = null;
                    arpItem = null;
                    fakeItem = null;
                    encryptionItem = null;
                    // Reads wifiInfo.ssid, so this relies on refreshWifiState having already
                    // stored the connected network.
                    stateText.setText(getString(R.string.wifiscan_scanning, wifiInfo.ssid));
                    fixButton.setVisibility(View.GONE);
                    stateText.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
    private volatile boolean checking;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.wifi_safe_fragment, container, false);
        checkList = (LinearLayout) findView(R.id.check_list);
        stateBackground = (FrameLayout) findView(R.id.wifi_state_bg);
        stateImage = (ImageView) findView(R.id.wifi_state_img);
        stateText = (TextView) findView(R.id.state_text);
        noWifiLayout = (LinearLayout) findView(R.id.no_wifi_layout);
        fixButton = (Button) findView(R.id.fix_btn);
        connectWifiButton = (Button) findView(R.id.connect_wifi);
        checkListScroll = (ScrollView) findView(R.id.check_list_scroll);
        fixButton.setOnClickListener(this);
        connectWifiButton.setOnClickListener(this);
        // The checker must exist before runChecks so the worker thread has something to call; its
        // reports come back through checkListener.
        safeChecker = new SafeChecker(getActivity(), checkListener);
        // Starts the first scan as soon as the views exist. A scan requested by onResume while
        // this one is still running is dropped by runChecks.
        runChecks();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a new scan when the connected network differs from the one last scanned.
        refreshWifiState();
        AnalyticsReporter.onPageStart(getActivity(), "WiFiSafePage");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsReporter.onPageEnd(getActivity(), "WiFiSafePage");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void refreshWifiState() {
        WifiItem currentWifi = WiFiManager.getInstance(getActivity()).getConnectedWifi();
        if (currentWifi != null) {
            noWifiLayout.setVisibility(View.GONE);
            // Only a network different from wifiInfo is stored and scanned, so resuming on the
            // same network keeps the results already shown.
            if (!currentWifi.equals(wifiInfo)) {
                this.wifiInfo = currentWifi;
                runChecks();
            }
        } else {
            // With no connection, the no-WiFi panel is shown and the status text and fix button
            // are hidden. wifiInfo keeps the last network, so reconnecting to that same network
            // does not start a new scan.
            noWifiLayout.setVisibility(View.VISIBLE);
            stateText.setVisibility(View.GONE);
            fixButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called on MSG_SCAN_DONE. The reveal grows from the center of the status background, and its
     * third argument is true exactly when the scan found a problem. A safe scan shows the safe
     * text; an unsafe one replaces the text with the fix button.
     */
    public void showResult() {
        float cx, cy;
        cx = stateBackground.getWidth() / 2.0f;
        cy = stateBackground.getHeight() / 2.0f;
        if (safe) {
            revealAnimation = new RevealAnimation(cx, cy, false);
        } else {
            revealAnimation = new RevealAnimation(cx, cy, true);
        }
        if (revealAnimation != null) {
            revealAnimation.setListener(this);
            // Keeps the final frame after the 800 ms run instead of snapping back to the start.
            revealAnimation.setFillAfter(true);
            revealAnimation.setDuration(800);
            stateBackground.startAnimation(revealAnimation);
        }
        if (safe) {
            stateText.setText(R.string.wifiscan_safe);
            stateText.setVisibility(View.VISIBLE);
            fixButton.setVisibility(View.GONE);
        } else {
            stateText.setVisibility(View.GONE);
            fixButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * synchronized, together with the volatile checking flag, allows only one scan thread at a
     * time. A call made while a scan runs returns at once and is not queued; the worker clears the
     * flag once check returns.
     */
    private synchronized void runChecks() {
        if (!checking) {
            checking = true;
        } else {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                safeChecker.check();
                checking = false;
            }
        }.start();
    }

    @Override
    public void onRevealProgress(float progress) {
        // The icon changes only after the reveal passes the halfway point; every later progress
        // call sets the same image again.
        if (progress > 0.5f) {
            if (safe) {
                stateImage.setImageResource(R.mipmap.ic_wifi_safe);
            } else {
                stateImage.setImageResource(R.mipmap.ic_wifi_danger);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Both buttons finish the host activity; the fix button first asks WiFiManager to fix the
        // security issues found.
        if (view == connectWifiButton) {
            getActivity().finish();
        } else if (view == fixButton) {
            WiFiManager.getInstance(activity).fixSecurityIssues();
            getActivity().finish();
        }
    }

    // Returns the row for a check type, adding it to the list on first use.
    private WiFiCheckItem getCheckItem(int itemType) {
        WiFiCheckItem item = null;
        switch (itemType) {
            // Each row is made once per scan and appended to the bottom of checkList. Types 4 and
            // 8 share one DNS row, and a type not listed here gets null.
            case 256:
                if (encryptionItem == null) {
                    encryptionItem = new WiFiCheckItem(getActivity());
                    encryptionItem.setDescText(R.string.wifiscan_encryption_check);
                    checkList.addView(encryptionItem);
                }
                item = encryptionItem;
                break;
            case 32:
                if (arpItem == null) {
                    arpItem = new WiFiCheckItem(getActivity());
                    arpItem.setDescText(R.string.wifiscan_arp_check);
                    checkList.addView(arpItem);
                }
                item = arpItem;
                break;
            case 64:
                if (fakeItem == null) {
                    fakeItem = new WiFiCheckItem(getActivity());
                    fakeItem.setDescText(R.string.wifiscan_fake_check);
                    checkList.addView(fakeItem);
                }
                item = fakeItem;
                break;
            case 4:
            case 8:
                if (dnsItem == null) {
                    dnsItem = new WiFiCheckItem(getActivity());
                    dnsItem.setDescText(R.string.wifiscan_dns_check);
                    checkList.addView(dnsItem);
                }
                item = dnsItem;
                break;
            case 2:
                if (dmzItem == null) {
                    dmzItem = new WiFiCheckItem(getActivity());
                    dmzItem.setDescText(R.string.wifiscan_dmz_check);
                    checkList.addView(dmzItem);
                }
                item = dmzItem;
                break;
            case 128:
                if (netOnlineItem == null) {
                    netOnlineItem = new WiFiCheckItem(getActivity());
                    netOnlineItem.setDescText(R.string.wifiscan_net_online);
                    checkList.addView(netOnlineItem);
                }
                item = netOnlineItem;
                break;
        }
        // After every lookup, the list scrolls so its end is in view once it is taller than its
        // ScrollView. Heights come from the last layout pass, so a row added just now may not
        // count yet.
        if (checkList.getHeight() > checkListScroll.getHeight()) {
            checkListScroll.smoothScrollTo(0, checkList.getHeight() - checkListScroll.getHeight());
        }
        return item;
    }
}
