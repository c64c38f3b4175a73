package com.vellatia.wifipoint.wifi.speed;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Measures the download speed: on a thread of its own it downloads the speed-test URL over and
 * over until stopped, counting the bytes received and the milliseconds since the start.
 */
public class SpeedTester {
    /** The speed-test server's route that streams bytes. */
    public static String speedUrl = "http://speed.example:9999/speed";

    public interface Callback {
        /** Called on the test's own thread when the download fails before stop. */
        void onError(Exception e);
    }

    /** What a run has counted: bytes received and ticks, the elapsed milliseconds. */
    public static class Stats {
        public final long bytes;
        public final long ticks;

        Stats(long bytes, long ticks) {
            this.bytes = bytes;
            this.ticks = ticks;
        }

        /** Bytes per second. */
        public long getSpeed() {
            return ticks > 0 ? bytes * 1000 / ticks : 0;
        }
    }

    private Callback callback;
    private volatile Run run;

    public SpeedTester(Callback callback) {
        this.callback = callback;
    }

    public synchronized void start(Context context) {
        stop();
        run = new Run();
        run.start();
    }

    public synchronized void stop() {
        if (run != null) {
            run.finish();
        }
    }

    public synchronized void release() {
        stop();
        callback = null;
    }

    public Stats getStats() {
        Run current = run;
        return current == null ? new Stats(0, 0) : new Stats(current.bytes, current.elapsed());
    }

    private class Run extends Thread {
        private final long startTime = SystemClock.elapsedRealtime();
        private volatile long endTime = -1;
        private volatile long bytes;
        private volatile HttpURLConnection connection;

        Run() {
            super("speed test");
        }

        long elapsed() {
            long end = endTime;
            return (end < 0 ? SystemClock.elapsedRealtime() : end) - startTime;
        }

        void finish() {
            if (endTime < 0) {
                endTime = SystemClock.elapsedRealtime();
            }
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[16 * 1024];
            try {
                while (endTime < 0) {
                    connection = (HttpURLConnection) new URL(speedUrl).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    long before = bytes;
                    try (InputStream in = connection.getInputStream()) {
                        int n;
                        while (endTime < 0 && (n = in.read(buffer)) > 0) {
                            bytes += n;
                        }
                    }
                    if (bytes == before && endTime < 0) {
                        throw new IOException("no data from " + speedUrl);
                    }
                }
            } catch (Exception e) {
                Callback cb = callback;
                // Reading fails too when stop disconnects: that is no error.
                if (endTime < 0 && cb != null) {
                    cb.onError(e);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
