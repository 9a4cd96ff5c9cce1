// Stand-in for the ShowcaseView library (not served by any registry here): a small overlay over the
// activity that shows a title and a text and hides on a tap.
package com.github.espiandev.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShowcaseView extends FrameLayout implements View.OnClickListener {

	public static class ConfigOptions {
		public boolean hideOnClickOutside = true;
	}

	public interface OnShowcaseEventListener {
		void onShowcaseViewHide(ShowcaseView showcaseView);

		void onShowcaseViewShow(ShowcaseView showcaseView);
	}

	private OnShowcaseEventListener listener;

	/**
	 * Unlike the library's overlay, no dismiss button is added, so this view's own click listener
	 * is the only way the overlay hides.
	 */
	private ShowcaseView(Context context, String title, String text) {
		super(context);
		setBackgroundColor(0xCC000000);
		setClickable(true);
		setOnClickListener(this);

		int padding = dp(24);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);

		TextView titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		titleView.setText(title);
		content.addView(titleView);

		TextView textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setText(text);
		content.addView(textView);

		addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/**
	 * Adds the overlay over the whole activity window. The target is not marked, and a tap anywhere
	 * on the overlay hides it, whatever hideOnClickOutside says.
	 */
	public static ShowcaseView insertShowcaseView(View target, Activity activity, String title, String text,
			ConfigOptions options) {
		ShowcaseView sv = new ShowcaseView(activity, title, text);
		ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
		root.addView(sv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return sv;
	}

	public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
		this.listener = listener;
	}

	public void show() {
		setVisibility(View.VISIBLE);
		if (listener != null) {
			listener.onShowcaseViewShow(this);
		}
	}

	public void hide() {
		setVisibility(View.GONE);
		if (listener != null) {
			listener.onShowcaseViewHide(this);
		}
	}

	@Override
	public void onClick(View v) {
		hide();
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
