/*
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter (the library is served by no
 * registry): a RecyclerView adapter over a list whose rows take their layout from a
 * MultiTypeDelegate, with item clicks and load-more. Binding the last row asks the load-more
 * listener for more, once until loadMoreComplete/loadMoreFail; loadMoreEnd stops asking.
 */
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.util.MultiTypeDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    protected List<T> mData;
    private MultiTypeDelegate<T> multiTypeDelegate;
    private OnItemClickListener onItemClickListener;
    private RequestLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private boolean loadMoreEnable;
    private boolean loading;
    private boolean loadMoreEnded;

    public BaseQuickAdapter(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    public List<T> getData() {
        return mData;
    }

    public T getItem(int position) {
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    public void replaceData(Collection<? extends T> data) {
        if (data != mData) {
            mData.clear();
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void setMultiTypeDelegate(MultiTypeDelegate<T> delegate) {
        multiTypeDelegate = delegate;
    }

    public MultiTypeDelegate<T> getMultiTypeDelegate() {
        return multiTypeDelegate;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setEnableLoadMore(boolean enable) {
        loadMoreEnable = enable;
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        loadMoreListener = listener;
        this.recyclerView = recyclerView;
        loadMoreEnable = true;
    }

    public void loadMoreComplete() {
        loading = false;
    }

    /**
     * Only clears the loading flag here, unlike the library, which also turns its load-more footer
     * into a failure view that asks again when tapped.
     */
    public void loadMoreFail() {
        loading = false;
    }

    public void loadMoreEnd() {
        loading = false;
        loadMoreEnded = true;
    }

    @Override
    public int getItemCount() {
        // Counts only the data rows, unlike the library's adapter, whose count also includes its
        // header, footer and load-more rows; this stub has no such rows.
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return multiTypeDelegate != null ? multiTypeDelegate.getDefItemViewType(mData, position) : 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(multiTypeDelegate.getLayoutId(viewType), parent, false);
        final K holder = (K) new BaseViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(BaseQuickAdapter.this, v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        convert(holder, mData.get(position));
        if (position == mData.size() - 1) {
            autoLoadMore();
        }
    }

    private void autoLoadMore() {
        if (!loadMoreEnable || loadMoreListener == null || loading || loadMoreEnded) {
            return;
        }
        loading = true;
        // Asked after this layout pass, as the listener may change the data.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                loadMoreListener.onLoadMoreRequested();
            }
        });
    }
}
