package cn.tallavo.bmconfig;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A page that loads its content the first time it is shown: once its view exists and it is the
 * page the user sees. lazyLoad() is that one moment; its default calls onLazyLoad().
 */
public class BaseFragment extends Fragment {
    private boolean viewReady;
    private boolean loaded;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewReady = true;
        loadIfShown();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        loadIfShown();
    }

    private void loadIfShown() {
        if (viewReady && !loaded && getUserVisibleHint()) {
            loaded = true;
            lazyLoad();
        }
    }

    protected void lazyLoad() {
        onLazyLoad();
    }

    protected void onLazyLoad() {
    }
}
