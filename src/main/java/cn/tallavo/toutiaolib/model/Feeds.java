package cn.tallavo.toutiaolib.model;

import android.content.Context;

/**
 * One row of the feed: a news item or an ad. date is the text shown for its time, timestamp its
 * time in seconds; getType() picks the row's layout and processAction(ctx) is what a tap does.
 */
public abstract class Feeds {
    public String date;
    public long timestamp;

    public abstract int getType();

    public abstract void processAction(Context context);
}
