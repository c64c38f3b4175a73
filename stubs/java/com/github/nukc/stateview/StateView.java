/*
 * Stand-in for the StateView library (not served by any registry): a layer over a page that shows
 * a loading, retry or empty view, or steps aside for the content. Without a resource set, each
 * state shows a plain view of its own.
 */
package com.github.nukc.stateview;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StateView extends FrameLayout {
    private int loadingResource;
    private int retryResource;
    private int emptyResource;
    private OnRetryClickListener onRetryClickListener;

    public interface OnRetryClickListener {
        void onRetryClick();
    }

    public StateView(Context context) {
        this(context, null);
    }

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /** Lays a StateView over the activity's content, below the action bar when it has one. */
    public static StateView inject(Activity activity, boolean hasActionBar) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return null;
        }
        StateView stateView = new StateView(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (hasActionBar) {
            TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            lp.topMargin = a.getDimensionPixelSize(0, 0);
            a.recycle();
        }
        content.addView(stateView, lp);
        return stateView;
    }

    public void setLoadingResource(int layout) {
        loadingResource = layout;
    }

    public void setRetryResource(int layout) {
        retryResource = layout;
    }

    public void setEmptyResource(int layout) {
        emptyResource = layout;
    }

    public void setOnRetryClickListener(OnRetryClickListener listener) {
        onRetryClickListener = listener;
    }

    public View showLoading() {
        View view = show(loadingResource);
        if (view == null) {
            ProgressBar bar = new ProgressBar(getContext());
            view = place(bar);
        }
        return view;
    }

    public View showRetry() {
        View view = show(retryResource);
        if (view == null) {
            view = place(text("加载失败，点击重试"));
        }
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRetryClickListener != null) {
                    onRetryClickListener.onRetryClick();
                }
            }
        });
        return view;
    }

    public View showEmpty() {
        View view = show(emptyResource);
        return view != null ? view : place(text("暂无内容"));
    }

    public void showContent() {
        removeAllViews();
        setVisibility(GONE);
    }

    /**
     * Clears the layer and inflates the layout again on every call, so a view returned earlier is
     * dropped; the library instead keeps each state's view once inflated and reuses it.
     */
    private View show(int layout) {
        removeAllViews();
        setVisibility(VISIBLE);
        if (layout == 0) {
            return null;
        }
        View view = LayoutInflater.from(getContext()).inflate(layout, this, false);
        addView(view);
        return view;
    }

    private View place(View view) {
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return view;
    }

    private TextView text(String s) {
        TextView view = new TextView(getContext());
        view.setText(s);
        return view;
    }
}
