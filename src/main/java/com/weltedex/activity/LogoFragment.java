/*
 * Shows a grid of logos from the shared AmemApp.logosHolyday list and writes the chosen logo's id
 * to AmemApp.logoHoliday. onViewCreated wires the grid. A tap selects a logo and sends an
 * analytics event. A long press also selects it, then opens the logo editor for positions above 0
 * or a frame preview for position 0. A receiver registered in onActivityCreated and removed in
 * onDestroyView refreshes the grid on a broadcast, and showHelp anchors a showcase overlay to the
 * first grid cell. The host activity is cast to onLogoEventListener in onAttach, and the buy
 * button calls back through it.
 */
package com.weltedex.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.beldeza.Adapter.LogoAdapter;
import com.beldeza.AmemApp;
import com.beldeza.Component.FramePreview;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.github.espiandev.showcaseview.ShowcaseView;
import com.google.analytics.tracking.android.EasyTracker;
import com.weltedex.Main2Activity;
import com.weltedex.Utils.BitmapHelper;

public class LogoFragment extends SherlockFragment {

	private Button button;
	private GridView logosGridview;
	private LogoAdapter logosAdapter;
	private TextView textView;
	private String id;
	/**
	 * Set in onAttach by casting the host activity; when that cast fails the exception is only
	 * logged and this stays null.
	 */
	onLogoEventListener someEventListener;

	private ShowcaseView showcaseView;
	private boolean fl = true;
	/**
	 * Kept in a field so onDestroyView unregisters the exact receiver object that
	 * onActivityCreated registered.
	 */
	private BroadcastReceiver updateReceiver;

	/**
	 * Callbacks the host activity supplies; in this file only showStoreDialog is called, from the
	 * buy button.
	 */
	public interface onLogoEventListener {
		void login();

		void showStoreDialog(int f);
	}

	/**
	 * Ignores num and returns the single instance held by LogoFragmentHolder, so every caller gets
	 * the same fragment object.
	 */
	public static LogoFragment newInstance(int num) {
		return LogoFragmentHolder.instance;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		IntentFilter filter = new IntentFilter(
				"com.beldeza.update.logo");
		// The receiver is registered on the application context for as long as the view lives;
		// onDestroyView unregisters it.
		getActivity().getApplicationContext().registerReceiver(
				updateReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// Any broadcast matching the filter's action runs update(), which scrolls
						// the grid to the top and refreshes the adapter.
						update();
					}
				}, filter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters on the application context because a receiver must be removed from the same
		// context it was registered with.
		getActivity().getApplicationContext().unregisterReceiver(updateReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.logo_layout, container, false);
		// Without this the action-bar callbacks, including the help item handled in
		// onOptionsItemSelected, are not delivered to this fragment.
		setHasOptionsMenu(true);
		return view;
	}

	public void hideHelp() {
		fl = false;
		// The null check covers calls made before showHelp has ever built the overlay.
		if(showcaseView != null)
		showcaseView.hide();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			someEventListener = (onLogoEventListener) activity;
		} catch (ClassCastException e) {
			Logger.i(e);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Logger.i("LogoFragment onCreateView");
		super.onViewCreated(view, savedInstanceState);
		logosGridview = (GridView) view
				.findViewById(R.id.logosGridView);
		textView = (TextView) view
				.findViewById(R.id.logo_text);
		logosAdapter = new LogoAdapter(getActivity());
		logosGridview.setAdapter(logosAdapter);
		// Opens LogoActivity with a deep copy of the cell's drawable, but skips cells whose image
		// is tagged "indicator" and cells that have no drawable yet.
		logosAdapter.setOnClickEdit(new LogoAdapter.OnClickEdit() {

			@Override
			public void edit(View v, int position) {
				ImageView imageView = (ImageView) v
						.findViewById(R.id.hol_logo);
				if (!imageView.getTag().equals("indicator")) {
					Drawable logo = imageView.getDrawable();
					if (logo != null) {
						LogoActivity.newInstance(getActivity(), BitmapHelper.createDeepCopy(logo), position);
					}
				}
			}

		});

		// The first logo starts out highlighted.
		logosAdapter.selected = 0;
		logosGridview
				.setOnItemClickListener(new GridView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// The adapter highlights the new position, and the id from the first
						// element of that list entry becomes the app-wide logoHoliday.
						logosAdapter.selected = position;
						logosAdapter.notifyDataSetChanged();
						LogoFragment.this.id = AmemApp.logosHolyday
								.get(position).first;
						AmemApp.logoHoliday = LogoFragment.this.id;
						EasyTracker.getTracker()
								.sendEvent(
										"logo_page",
										"change_logo",
										LogoFragment.this.id,
										null);
						// Set to "yes" on every tap, even when the same logo is tapped again.
						AmemApp.chargedlogo = "yes";
						logosAdapter.notifyDataSetChanged();
					}
				});

		logosGridview
				.setOnItemLongClickListener(new GridView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View v, int position, long id) {
						// Repeats the tap's selection steps without the analytics event and then
						// chooses between the editor and a preview.
						logosAdapter.selected = position;
						logosAdapter.notifyDataSetChanged();
						LogoFragment.this.id = AmemApp.logosHolyday
								.get(position).first;
						AmemApp.logoHoliday = LogoFragment.this.id;
						AmemApp.chargedlogo = "yes";
						// Example: a long press on position 2 opens LogoActivity with that cell's
						// image, while position 0 always opens FramePreview instead.
						if (position > 0) {
							ImageView imageView = (ImageView) v
									.findViewById(R.id.hol_logo);
							if (!imageView.getTag().equals("indicator")) {
								Drawable logo = imageView.getDrawable();
								if (logo != null) {
									LogoActivity.newInstance(getActivity(), BitmapHelper.createDeepCopy(logo), position);
								}
							}
						} else {

							// The preview uses the first entry of AmemApp.imagesFiles when one
							// exists and null otherwise; both branches send the same event and
							// pass the entry's second.second value.
							if (AmemApp.imagesFiles.size() > 0) {
								EasyTracker.getTracker().sendEvent("logo_page",
										"preview", "logo", null);
								FramePreview framePreview = new FramePreview(
										getActivity(),
										AmemApp.imagesFiles.get(0),
										AmemApp.logosHolyday.get(position).second.second);
								framePreview.show();
							} else {
								EasyTracker.getTracker().sendEvent("logo_page",
										"preview", "logo", null);
								FramePreview framePreview = new FramePreview(
										getActivity(),
										null,
										AmemApp.logosHolyday.get(position).second.second);
								framePreview.show();
							}

						}

						logosAdapter.notifyDataSetChanged();
						// Returning false reports the long press as not consumed.
						return false;
					}
				});

		// Both branches show the amount text formatted with 0, but only the logged-out branch
		// preselects the first list entry and writes its id to AmemApp.logoHoliday.
		if (AmemApp.userLogined) {
			textView.setText(String.format(getString(R.string.amount_logo),
					0));
		} else {
			textView.setText(String.format(getString(R.string.amount_logo), 0));
			// If the list is empty, get(0) throws and the exception is ignored, so nothing is
			// preselected.
			try {
				id = AmemApp.logosHolyday.get(0).first;
				AmemApp.logoHoliday = id;
				logosAdapter.selected = 0;
				logosAdapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
		}

		button = (Button) view.findViewById(R.id.buttonLogoBuy);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes 2 to the host's store dialog unchanged.
				someEventListener.showStoreDialog(2);
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// help menu item
		case Main2Activity.MENU_HELP:
			showHelp();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void showHelp() {
		try {
			// Runs only when the adapter has items; the 200 ms delay below gives the smooth scroll
			// time to bring the first cell in as child 0, where the overlay is anchored.
			if (logosAdapter != null && logosAdapter.getCount() > 0) {
				logosGridview.smoothScrollToPosition(0);
				logosGridview.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Builds the overlay only while the fragment is attached and the host
						// pager is on page index 5; the cast requires the host to be MainActivity.
						if (getActivity() != null && ((MainActivity) getActivity()).mViewPager
								.getCurrentItem() == 5) {
							Logger.i("AMEMaShowcaseView show");
							ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
							// With this false, touches outside the highlighted cell do not dismiss
							// the overlay.
							co.hideOnClickOutside = false;
							showcaseView = ShowcaseView
									.insertShowcaseView(
											logosGridview.getChildAt(0),
											getActivity(),
											getString(R.string.demo_title_step1),
											getString(R.string.demo_step1), co);
							showcaseView.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
								@Override
								public void onShowcaseViewHide(ShowcaseView showcaseView) {
									// Hiding the overlay clears both show-again flags in AmemApp.
									AmemApp.logoInfoShowAgain = false;
									AmemApp.logoInfoShowAgain1 = false;
								}

								@Override
								public void onShowcaseViewShow(ShowcaseView showcaseView) {
								}
							});
							showcaseView.show();
						}
					}
				}, 200);
			}
		} catch (Exception e) {

		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public void update() {
		// If this runs before onViewCreated has set the grid and adapter, the resulting exception
		// is logged rather than thrown.
		try {
			Logger.i("LogoFragment update");
			Logger.i("LogoFragment " + AmemApp.logosHolyday.size());
			logosGridview.smoothScrollToPosition(0);
			logosAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Logger.i(e);
		}
	}

	/**
	 * The JVM creates the instance when LogoFragmentHolder is first accessed, which happens on the
	 * first newInstance call.
	 */
	private static class LogoFragmentHolder {
		private static volatile LogoFragment instance = new LogoFragment();
	}

}
