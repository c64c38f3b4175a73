/*
 * Stand-in for BGARefreshLayout (the library is served by no registry): a vertical layout whose
 * last child is the content. Pulling down while the content is at its top opens the header; let
 * go past the header's height it refreshes. a() begins refreshing (as a pull does), b() ends it.
 */
package cn.bingoogolapple.refreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class BGARefreshLayout extends LinearLayout {

    public enum RefreshStatus {
        IDLE, PULL_DOWN, RELEASE_REFRESH, REFRESHING
    }

    public interface BGARefreshLayoutDelegate {
        void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout);

        boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout);
    }

    private BGARefreshLayoutDelegate delegate;
    private BGANormalRefreshViewHolder viewHolder;
    private RefreshStatus status = RefreshStatus.IDLE;
    private final int refreshHeight;
    private final int touchSlop;
    private float downY;

    public BGARefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDelegate(BGARefreshLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    public void setRefreshViewHolder(BGANormalRefreshViewHolder holder) {
        viewHolder = holder;
        addView(holder.getRefreshHeaderView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        setStatus(RefreshStatus.IDLE, 0);
    }

    public RefreshStatus getCurrentRefreshStatus() {
        return status;
    }

    /** Begins refreshing. */
    public void a() {
        if (status != RefreshStatus.REFRESHING) {
            setStatus(RefreshStatus.REFRESHING, refreshHeight);
            if (delegate != null) {
                delegate.onBGARefreshLayoutBeginRefreshing(this);
            }
        }
    }

    /** Ends refreshing. */
    public void b() {
        setStatus(RefreshStatus.IDLE, 0);
    }

    private void setStatus(RefreshStatus status, int headerHeight) {
        this.status = status;
        if (viewHolder != null) {
            viewHolder.showStatus(status);
            viewHolder.getRefreshHeaderView().getLayoutParams().height = headerHeight;
            viewHolder.getRefreshHeaderView().requestLayout();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && status != RefreshStatus.REFRESHING) {
            return ev.getY() - downY > touchSlop && !getChildAt(getChildCount() - 1).canScrollVertically(-1);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (viewHolder == null || status == RefreshStatus.REFRESHING) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int height = (int) Math.max(0, (ev.getY() - downY) / 2);
                setStatus(height >= refreshHeight ? RefreshStatus.RELEASE_REFRESH : RefreshStatus.PULL_DOWN, height);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (status == RefreshStatus.RELEASE_REFRESH) {
                    a();
                } else {
                    b();
                }
                break;
            default:
        }
        return true;
    }
}
