/*
 * Builds a dialog from one layout whose title row, message area, content frame, progress row, list
 * and button panel are shown on demand: each setter finds its section and makes it visible, so a
 * caller builds the dialog from the setters it needs before show(). The constructor inflates the
 * layout and caches the views used most often. Button listeners are wrapped in
 * DismissClickListener unless autoDismiss is false, so by default a click closes the dialog before
 * the caller's listener runs.
 */
package com.vellatia.wifipoint.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.buqie.wifipwdtools.R;

public class CommonDialog extends Dialog {

	private TextView titleView;
	private FrameLayout contentContainer;
	private TextView messageView;
	private Button cancelButton;
	private Button okButton;
	private ImageView titleIcon;
	private ScrollView scrollView;

	public CommonDialog(Context context) {
		super(context, R.style.CustomDialog);
		// The int overload is not overridden here, so this inflates the whole dialog layout;
		// calling the View overload at this point would hit a null contentContainer, which is
		// assigned only below.
		setContentView(R.layout.custom_dialog);

		titleView = (TextView) findViewById(R.id.dialog_title);
		contentContainer = (FrameLayout) findViewById(R.id.content_view);
		messageView = (TextView) findViewById(R.id.dialog_msg);
		cancelButton = (Button) findViewById(R.id.cancel_btn);
		okButton = (Button) findViewById(R.id.ok_btn);
		titleIcon = (ImageView) findViewById(R.id.title_icon);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
	}

	/**
	 * Reveals the title row and header divider along with the text; setTitleVisibility can hide
	 * both again.
	 */
	@Override
	public void setTitle(CharSequence title) {
		findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.header_divider).setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);
	}

	/**
	 * Both overloads reveal the scroll area first, so the message shows even after showList or
	 * showProgress hid it.
	 */
	public void showMessage(CharSequence message) {
		scrollView.setVisibility(View.VISIBLE);
		messageView.setText(message);
	}

	public void showMessage(int msgId) {
		scrollView.setVisibility(View.VISIBLE);
		messageView.setText(msgId);
	}

	/**
	 * Unlike the int overload used in the constructor, this puts the view in the content frame,
	 * replacing any earlier one, and reveals the scroll area too.
	 */
	@Override
	public void setContentView(View view) {
		contentContainer.removeAllViews();
		contentContainer.addView(view);
		scrollView.setVisibility(View.VISIBLE);
	}

	public void showProgress(int msgId) {
		findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);
		// Zero or a negative id keeps the current progress text, so showProgress(0) only switches
		// to the progress state.
		if (msgId > 0) {
			((TextView) findViewById(R.id.progess_message)).setText(msgId);
		}
	}

	/**
	 * Unlike showProgress, this leaves the scroll area's visibility untouched.
	 */
	public void showProgressText(String message) {
		findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.progess_message)).setText(message);
	}

	public void setOkButton(int textId, View.OnClickListener listener) {
		setOkButton(textId, listener, true);
	}

	public void setOkButton(int textId, View.OnClickListener listener, boolean autoDismiss) {
		findViewById(R.id.btn_pannel).setVisibility(View.VISIBLE);
		findViewById(R.id.button_divider).setVisibility(View.VISIBLE);
		okButton.setVisibility(View.VISIBLE);
		View.OnClickListener l;
		// When wrapped, the dialog closes first and listener may be null; unwrapped, the listener
		// alone decides whether to dismiss.
		if (autoDismiss) {
			l = new DismissClickListener(listener);
		} else {
			l = listener;
		}
		okButton.setOnClickListener(l);
		okButton.setText(textId);
	}

	public Button getOkButton() {
		return okButton;
	}

	public void setOkButtonBackground(int resId) {
		okButton.setBackgroundResource(resId);
	}

	public void setCancelButton(int textId, View.OnClickListener listener) {
		setCancelButton(textId, listener, true);
	}

	public void setCancelButton(int textId, View.OnClickListener listener, boolean autoDismiss) {
		findViewById(R.id.btn_pannel).setVisibility(View.VISIBLE);
		findViewById(R.id.button_divider).setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		View.OnClickListener l;
		if (autoDismiss) {
			l = new DismissClickListener(listener);
		} else {
			l = listener;
		}
		cancelButton.setOnClickListener(l);
		cancelButton.setText(textId);
	}

	/**
	 * Any negative selected leaves no row checked; selected 2 checks the third row.
	 */
	public ListView showSelectableList(ListAdapter adapter, int selected) {
		ListView listView = showList(adapter);
		if (adapter instanceof SimpleAdapter) {
			SimpleAdapter simpleAdapter = (SimpleAdapter) adapter;
			// A binder the caller already set is kept; otherwise String values go straight into
			// TextViews, and returning false leaves other pairs to SimpleAdapter's default
			// binding.
			if (simpleAdapter.getViewBinder() == null) {
				simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

					@Override
					public boolean setViewValue(View view, Object data, String textRepresentation) {
						if (view instanceof TextView && data instanceof String) {
							((TextView) view).setText((String) data);
							return true;
						} else {
							return false;
						}
					}
				});
			}
		}
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (selected >= 0) {
			listView.setItemChecked(selected, true);
		}
		return listView;
	}

	public ListView showList(ListAdapter adapter) {
		return showList(adapter, true);
	}
	
	/**
	 * With setMaxHeight false the scroll area keeps its visibility, so the list can show beneath a
	 * message.
	 */
	public ListView showList(ListAdapter adapter, boolean setMaxHeight) {
		if (setMaxHeight) {
			scrollView.setVisibility(View.GONE);
		}
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
		return listView;
	}

	public void setTitleVisibility(int visibility) {
		findViewById(R.id.title_layout).setVisibility(visibility);
		findViewById(R.id.header_divider).setVisibility(visibility);
	}

	public void setButtonPanelVisibility(int visibility) {
		findViewById(R.id.btn_pannel).setVisibility(visibility);
		findViewById(R.id.button_divider).setVisibility(visibility);
	}

	/**
	 * A null listener makes the button just dismiss the dialog.
	 */
	private class DismissClickListener implements View.OnClickListener {

		private View.OnClickListener clickListener;

		public DismissClickListener(View.OnClickListener listener) {
			clickListener = listener;
		}

		@Override
		public void onClick(View v) {
			dismiss();
			if (clickListener != null) {
				clickListener.onClick(v);
			}
		}

	}

}
