/*
 * Adds an inbox filter control to the action bar. The button shown in the bar and the item in the
 * overflow menu both open the same list dialog. The row the user taps is handed to the registered
 * listener as its position in the string array. With no listener set, a choice just closes the
 * dialog.
 */
package com.beldeza.Component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;

import com.actionbarsherlock.view.ActionProvider;
import com.beldeza.R;

/**
 * Inbox filter in the action bar: a button that lists the filters in the order of
 * InboxActivity.FILTER (all, news, video, YouTube, Facebook) and reports the chosen position.
 */
public class FilterActionProvider extends ActionProvider {

	private final Context mContext;
	private OnFilterClickListener mListener;

	public interface OnFilterClickListener {
		void click(int position);
	}

	public FilterActionProvider(Context context) {
		super(context);
		mContext = context;
	}

	public void setOnFilterClickListener(OnFilterClickListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateActionView() {
		// actionButtonStyle as the default style attribute gives the button the same look and
		// touch feedback as the bar's other action items.
		ImageButton button = new ImageButton(mContext, null, android.R.attr.actionButtonStyle);
		button.setImageResource(R.drawable.filter);
		button.setContentDescription(mContext.getString(R.string.inbox_menu_filter));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilters();
			}
		});
		return button;
	}

	// In the overflow menu the item itself opens the list.
	@Override
	public boolean onPerformDefaultAction() {
		showFilters();
		return true;
	}

	private void showFilters() {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.inbox_menu_filter)
				.setItems(R.array.inbox_filter_items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener may be set after the button is created, so it is read only
						// at the moment of the choice.
						if (mListener != null)
							mListener.click(which);
					}
				})
				.show();
	}
}
