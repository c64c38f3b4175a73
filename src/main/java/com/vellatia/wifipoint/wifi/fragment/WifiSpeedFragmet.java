/*
 * Runs a timed network speed test and shows the live and final speed on a dashboard gauge and in
 * text. Pressing the OK button calls startMeasure, which starts SpeedTester and a MSG_TICK loop on
 * handler. Each tick, every 500 ms, reads the tester's byte counters, moves the gauge to the speed
 * of the last interval and shows the running average. The twentieth tick, a second press, or a
 * tester error calls stopMeasure, which reads the final speed and posts showResult to show it with
 * a speed hint and a bits-per-second figure. The measuring flag gates the tick loop, and onDestroy
 * clears the handler and releases the tester.
 */
package com.vellatia.wifipoint.wifi.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tallavo.bmconfig.AdSdk;

import com.vellatia.wifipoint.ad.AdManager;
import com.vellatia.wifipoint.common.analytics.AnalyticsReporter;
import com.vellatia.wifipoint.util.AdRecommendHelper;
import com.vellatia.wifipoint.util.LogUtils;
import com.vellatia.wifipoint.view.dashboard.view.DashboardView;
import com.vellatia.wifipoint.wifi.WiFiManager;
import com.vellatia.wifipoint.wifi.speed.SpeedTester;
import com.buqie.wifipwdtools.R;
import com.dalmenia.android.common.BaseFragment;

import java.text.DecimalFormat;

public class WifiSpeedFragmet extends BaseFragment implements View.OnClickListener, SpeedTester.Callback {

    /**
     * What code of the only message the tick loop uses; handleMeasureMessage ignores any other
     * code.
     */
    public static final int MSG_TICK = 0x00ff;
    private static final String TAG = "SpeedFragment";
    /**
     * Compile-time switch for every debug log in this class.
     */
    private static final boolean LOG_ENABLED = true;

    private DashboardView dashboard;
    private Button okButton;
    private View buttonPanel;
    private String[] speedHints;
    private Button openWifiButton;
    private Button recommendButton;
    private LinearLayout noWifiLayout;
    private TextView speedText;
    private TextView timeText;
    private TextView descText;
    /**
     * Ticks handled in the current test. stopMeasure resets it to 0; startMeasure does not.
     */
    int tickCount = 0;

    /**
     * Final speed in bytes per second from the last stopped test. It is -1 until a test ends, and
     * showResult treats anything not above 0 as a failed test.
     */
    private long lastSpeed = -1;
    private SpeedTester speedTester;

    /**
     * Takes bytes per second. With bps true, the value is multiplied by 8 and the B/S suffix is
     * dropped, leaving M or K alone. Above 999 KB it shows MB with one decimal; from 10 KB, whole
     * KB; above 102 bytes, KB with one decimal; anything lower gives 0. For example, 20480 gives
     * (20, KB/S), 512 gives (0.5, KB/S), and 1,000,000 with bps becomes 8,000,000, shown as (7.6,
     * M).
     */
    public Pair<String, String> formatSpeed(long speed, boolean bps) {
        DecimalFormat df = new DecimalFormat("#0.0");
        String unit = "B/S";
        if (bps) {
            speed *= 8;
            unit = "";
        }
        if (speed > 999 * 1024) {
            return new Pair<>(df.format(speed / (1024f * 1024)), "M" + unit);
        } else if (speed >= 10 * 1024) {
            return new Pair<>(String.format("%d", speed / 1024), "K" + unit);
        } else if (speed > 102) {
            return new Pair<>(df.format(speed / (1024f)), "K" + unit);
        } else if (speed > 0) {
            return new Pair<>("0", "K" + unit);
        } else {
            return new Pair<>("0", "K" + unit);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.wifi_speed_layout, container, false);
        speedTester = new SpeedTester(this);
        initViews();
        return view;
    }

    /**
     * Must run after view is inflated. speedHints must hold at least four entries, because
     * getSpeedHint indexes up to 3.
     */
    public void initViews() {
        okButton = (Button) findView(R.id.ok_btn);
        recommendButton = (Button) findView(R.id.recommend_btn);
        timeText = (TextView) findView(R.id.speed_time);
        descText = (TextView) findView(R.id.speed_desc);
        openWifiButton = (Button) findView(R.id.open_wifi);
        noWifiLayout = (LinearLayout) findView(R.id.no_wifi);
        openWifiButton.setOnClickListener(this);
        speedHints = getResources().getStringArray(R.array.wifimgr_speed_hint);
        okButton.setOnClickListener(this);
        recommendButton.setOnClickListener(this);
        buttonPanel = findView(R.id.btn_panel);
        dashboard = (DashboardView) findView(R.id.dashboard);
        speedText = (TextView) findView(R.id.wifi_speed_txt);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility changes of a resumed page drive onResume and onPause directly, so the WiFi
        // state and the page analytics follow what the user sees; until the page resumes, its
        // lifecycle runs them.
        if (!isResumed()) {
            return;
        }
        if (isVisibleToUser) {
            onResume();
        } else {
            onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on every resume, including resumes driven by setUserVisibleHint, so the
        // no-WiFi panel and the recommend button follow the current state.
        if (WiFiManager.getInstance(activity).isWifiEnabled()) {
            noWifiLayout.setVisibility(View.GONE);
        } else {
            noWifiLayout.setVisibility(View.VISIBLE);
        }
        if (AdSdk.isRecommendEnabled()) {
            recommendButton.setVisibility(View.VISIBLE);
        } else {
            recommendButton.setVisibility(View.GONE);
        }
        AnalyticsReporter.onPageStart(activity, TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsReporter.onPageEnd(activity, TAG);
    }

    private long lastTotalBytes;

    private void startMeasure() {
        if (LOG_ENABLED) {
            LogUtils.d(TAG, "startMeasure: " + System.currentTimeMillis());
        }
        // Cancels any pending tick first so a restart never runs two tick loops. lastTotalBytes is
        // zeroed so the first tick counts everything measured since the start.
        handler.removeMessages(MSG_TICK);
        lastTotalBytes = 0;
        okButton.setTextColor(getResources().getColor(R.color.common_white));
        buttonPanel.setBackgroundColor(Color.TRANSPARENT);
        okButton.setText(R.string.common_cancel);
        recommendButton.setVisibility(View.GONE);
        descText.setVisibility(View.GONE);
        timeText.setVisibility(View.VISIBLE);
        timeText.setText("剩余测试时间：10s");
        dashboard.setPercent(0);
        speedTester.start(activity);
        // handleMeasureMessage drops ticks while this flag is false, so it must be set for the
        // tick queued next to do anything.
        measuring = true;
        handler.sendEmptyMessage(MSG_TICK);
        // The OK button, now labelled cancel, stays disabled for 2 seconds, so a test cannot be
        // cancelled right after it starts.
        okButton.setEnabled(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                okButton.setEnabled(true);
            }
        }, 2000);
    }

    /**
     * Stops both the tick loop and the tester, then reads the tester's final speed. The gauge is
     * set at once, while the text update is posted to run after the current message.
     */
    public void stopMeasure() {
        if (LOG_ENABLED) {
            LogUtils.d(TAG, "stopMeasure: " + System.currentTimeMillis());
        }
        handler.removeMessages(MSG_TICK);
        measuring = false;
        speedTester.stop();
        lastSpeed = speedTester.getStats().getSpeed();
        dashboard.setPercent(getAngle(lastSpeed));
        // Resetting here lets the next test count its 20 ticks from zero.
        tickCount = 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                showResult();
            }
        });
    }

    private void showResult() {
        okButton.setText(R.string.start_wifi_speed_test);
        if (AdSdk.isRecommendEnabled()) {
            AnalyticsReporter.onEvent(activity, "ssad");
            recommendButton.setVisibility(View.VISIBLE);
        } else {
            recommendButton.setVisibility(View.GONE);
        }
        descText.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.GONE);
        int speedAdnormalAngle = AdSdk.getConfigInt("speedadvalue", 48);
        if (getAngle(lastSpeed) >= speedAdnormalAngle) {

        }
        // A positive lastSpeed builds the result text: a hint chosen by whole KB/s, then the
        // bits-per-second form colored with main_color. For example, 262144 bytes/s picks the top
        // hint and a colored 2.0M. A value of 0 or -1 shows the failure line instead.
        if (lastSpeed > 0) {
            Pair<String, String> formatSpeed = formatSpeed(lastSpeed, false);
            speedText.setText(formatSpeed.first + formatSpeed.second);
            SpannableStringBuilder descBuilder = new SpannableStringBuilder();
            descBuilder.append(getSpeedHint((int) (lastSpeed / 1024)));
            descBuilder.append("，相当于");
            // start and end bracket exactly the appended speed and unit, so
            // SPAN_EXCLUSIVE_EXCLUSIVE colors only that figure and not the text appended after it.
            int start = descBuilder.length();
            formatSpeed = formatSpeed(lastSpeed, true);
            descBuilder.append(formatSpeed.first);
            descBuilder.append(formatSpeed.second);
            int end = descBuilder.length();
            ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.main_color));
            descBuilder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            descBuilder.append("带宽");
            descText.setText(descBuilder);
            AdRecommendHelper.showSpeedRecommend(activity);
        } else {
            speedText.setText("");
            descText.setText(R.string.wifi_speed_failed_line1);
        }
    }

    /**
     * Takes whole KB/s: 200 and up picks entry 3, 100 to 199 entry 2, 50 to 99 entry 1, and
     * anything lower entry 0.
     */
    private String getSpeedHint(int speed) {
        if (speed >= 200) {
            return speedHints[3];
        } else if (speed >= 100) {
            return speedHints[2];
        } else if (speed >= 50) {
            return speedHints[1];
        } else {
            return speedHints[0];
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing every callback and message keeps the tick loop and the delayed button re-enable
        // from touching views after the fragment is gone. The tester is stopped before it is
        // released.
        handler.removeCallbacksAndMessages(null);
        speedTester.stop();
        speedTester.release();
    }

    /**
     * Only clears the flag, so queued ticks are ignored; the tester keeps running and no result is
     * shown.
     */
    public void clearMeasuring() {
        if (measuring) {
            measuring = false;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == okButton) {
            // The OK button toggles: it cancels a running test or starts a new one.
            if (measuring) {
                stopMeasure();
            } else {
                AnalyticsReporter.onEvent(activity, "speedt");
                startMeasure();
            }
        } else if (view == recommendButton) {
            AdManager.getInstance(activity).showRecommend(getActivity());
        } else if (view == openWifiButton) {
            getActivity().finish();
        }
    }

    @Override
    public void onError(Exception e) {
        if (LOG_ENABLED) {
            LogUtils.d(TAG, "error: " + e.getMessage());
        }
        // Hands the stop to handler with post, so stopMeasure and its view updates run on the
        // handler's thread rather than the caller's.
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopMeasure();
            }
        });
    }

    // Maps bytes per second to the dashboard position: piecewise 45-degree segments, scaled by 2.7.
    private int getAngle(long speed) {
        // Example: 300 KB/s falls in the 256 to 512 segment, giving 135 + 45 * 44 / 256 = 142.7;
        // divided by 2.7 and truncated, that is 52. 1024 KB/s maps to 225 and then 83, and 5120
        // KB/s to 270 and then 100; higher speeds go past 100.
        float percent = 0.0f;
        speed = (long) (speed / 1024f);
        if (speed > 1024) {
            percent = 225f + 45f * (speed - 1024) / 4096f;
        } else if (speed > 512) {
            percent = 180f + 45f * (speed - 512) / 512f;
        } else if (speed > 256) {
            percent = 135f + 45f * (speed - 256) / 256f;
        } else if (speed > 128) {
            percent = 90f + 45f * (speed - 128) / 128f;
        } else if (speed > 64) {
            percent = 45f + 45f * (speed - 64) / 64f;
        } else {
            percent = 45f * (speed) / 64f;
        }
        if (LOG_ENABLED) {
            LogUtils.d(TAG, "speed : " + speed + "  ---  " + percent + "  :" + tickCount);
        }
        return (int) (percent / 2.7f);
    }

    private boolean measuring = false;
    /**
     * Built with the no-argument constructor, so ticks and posted runnables run on the Looper of
     * the thread that creates the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleMeasureMessage(msg);
        }
    };

    public void handleMeasureMessage(Message msg) {
        // A tick still queued after stopMeasure or clearMeasuring is dropped here. This ends the
        // loop, because the loop continues only by re-posting itself.
        if (!measuring) {
            return;
        }
        switch (msg.what) {
            case MSG_TICK:
                // one tick every 500 ms, 20 ticks in total
                tickCount += 1;
                // The first tick is sent without delay, so the twentieth ends the test about 9.5
                // seconds after it starts.
                if (tickCount >= 20) {
                    timeText.setText("剩余时间：0s");
                    stopMeasure();
                    return;
                }
                // Remaining seconds, rounded: tick 1 shows 10s, tick 2 shows 9s, and tick 19 shows
                // 1s.
                timeText.setText("剩余时间：" + ((int) ((20 - tickCount) / 2f + 0.5f)) + "s");
                long totalBytes = speedTester.getStats().bytes;
                // The +1 keeps the divisor above zero before the tester has counted any tick.
                long ticks = speedTester.getStats().ticks + 1;
                // Bytes gained over the last 500 ms, doubled into bytes per second, drive the
                // gauge; the text shows the average since the start instead.
                int percent = getAngle((totalBytes - lastTotalBytes) * 2);
                lastTotalBytes = totalBytes;
                dashboard.setPercent(percent);
                Pair<String, String> formatSpeed = formatSpeed(totalBytes * 1000 / ticks, false);
                speedText.setText(formatSpeed.first + formatSpeed.second);
                // Re-posting here keeps the loop going until tick 20 or until measuring is
                // cleared.
                handler.sendEmptyMessageDelayed(MSG_TICK, 500);
                break;
        }
    }
}
