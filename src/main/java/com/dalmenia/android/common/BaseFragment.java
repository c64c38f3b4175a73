/*
 * Base page fragment that keeps the activity it attaches to and looks up child views inside its
 * own view.
 */
package com.dalmenia.android.common;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {
	protected View view;

	protected Activity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	protected View findView(int res) {
		return view.findViewById(res);
	}

	/**
	 * Returning true stops the host activity's double-press exit check; the default lets it run.
	 */
	public boolean handlesBackPress() {
		return false;
	}

}
