/*
 * Stand-in for BGARefreshLayout's BGANormalRefreshViewHolder (the library is served by no
 * registry): the pull-to-refresh header, a line of text for each state on a background colour.
 * f(colorRes) sets the background; a, b and c the pull-down, release and refreshing texts.
 */
package cn.bingoogolapple.refreshlayout;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class BGANormalRefreshViewHolder {
    private final Context context;
    private TextView header;
    private int backgroundColorRes;
    private String pullDownText = "下拉刷新";
    private String releaseText = "释放更新";
    private String refreshingText = "加载中...";

    public BGANormalRefreshViewHolder(Context context, boolean isLoadingMoreEnabled) {
        this.context = context;
    }

    public void f(int colorRes) {
        backgroundColorRes = colorRes;
    }

    public void a(String text) {
        pullDownText = text;
    }

    public void b(String text) {
        releaseText = text;
    }

    public void c(String text) {
        refreshingText = text;
    }

    View getRefreshHeaderView() {
        if (header == null) {
            header = new TextView(context);
            header.setGravity(Gravity.CENTER);
            if (backgroundColorRes != 0) {
                header.setBackgroundColor(ContextCompat.getColor(context, backgroundColorRes));
            }
        }
        return header;
    }

    void showStatus(BGARefreshLayout.RefreshStatus status) {
        header.setText(status == BGARefreshLayout.RefreshStatus.REFRESHING ? refreshingText
                : status == BGARefreshLayout.RefreshStatus.RELEASE_REFRESH ? releaseText : pullDownText);
    }
}
