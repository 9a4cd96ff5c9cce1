/*
 * Shows the user's slideshow collection in a grid that is fed by broadcasts rather than direct
 * calls. onCreateView binds the views. onActivityCreated then shows the progress bar, asks
 * ApiService to refresh all collections, and registers three receivers. Collection updates go to
 * setItems. Service errors and failed downloads fill the shared error panel. Completed downloads
 * reload the loader with id 1. setItems builds the list with a leading null slot and creates the
 * adapter once, wiring its callbacks for adding, downloading and sharing slideshows; onDestroyView
 * unregisters all three receivers.
 */
package com.weltedex.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldeza.Adapter.CollectionAdapter;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.Utils;
import com.beldeza.api.ApiService;
import com.beldeza.api.CollectionItem;
import com.weltedex.AnalyticsHelper;
import com.weltedex.Main2Activity;
import com.weltedex.Utils.DownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class SlideShowsFragment extends Fragment {
	/**
	 * Id of the loader that downloadReceiver and force ask to reload; both skip the reload when
	 * getLoaderManager().getLoader returns null for it.
	 */
	private static final int LOADER_SLIDE_ID = 1;
	private ProgressBar progressBar;
	private GridView gridView;
	private LinearLayout errorView;
	private TextView errorText;
	private Button support;
	private CollectionAdapter collectionAdapter;
	/**
	 * List given to the adapter; after setItems, index 0 holds null, so share(pos) indexes it with
	 * the same positions the adapter uses.
	 */
	private ArrayList<CollectionItem> mCollections;



	public static SlideShowsFragment newInstance() {
		return new SlideShowsFragment();
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.i("!!!!!!!! onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// The bar stays visible until setItems or errorReceiver hides it.
		progressBar.setVisibility(View.VISIBLE);
		IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// The receivers registered here are unregistered in onDestroyView. The two places must
		// stay paired, since unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		getActivity().registerReceiver(downloadReceiver, intentFilter);
		// The result arrives later as a broadcast, handled by collectionReceiver on success or
		// errorReceiver on failure.
		ApiService.startActionRefresh(getActivity(), ApiService.PARAM_COLLECTION_ALL, true);

		final IntentFilter collectionUpdateFilter = new IntentFilter(ApiService.BROADCAST_ACTION_COLLECTION_UPDATED);
		getActivity().registerReceiver(collectionReceiver, collectionUpdateFilter);
		getActivity().registerReceiver(errorReceiver, new IntentFilter(ApiService.BROADCAST_ACTION_ERROR));
	}


	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onStop() {
		super.onStop();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onDestroyView() {
		Logger.i("!!!!!!!! onDestroyView");
		getActivity().unregisterReceiver(collectionReceiver);
		getActivity().unregisterReceiver(downloadReceiver);
		getActivity().unregisterReceiver(errorReceiver);
		super.onDestroyView();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.i("!!!!!!!! onCreateView");
		View view = inflater.inflate(R.layout.collection_layout, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		gridView = (GridView) view.findViewById(R.id.gridView);
		errorView = (LinearLayout) view.findViewById(R.id.errorView);
		errorText = (TextView) view.findViewById(R.id.errorText);

		// Tapping the error panel hides it; this is the only place in this class that dismisses
		// it.
		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setVisibility(View.INVISIBLE);
			}
		});

		support = (Button) view.findViewById(R.id.support);
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto Medium.ttf");
		support.setTypeface(face);
		support.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String address = "support@mailhost.example";
				String subject = "Help - SSC";
				// On NameNotFoundException the subject stays without a version.
				try {
					subject = "Help - SSC [" + getActivity().getPackageManager()
							.getPackageInfo("com.beldeza", 0).versionName + "].";
				}
				catch (PackageManager.NameNotFoundException e) {
					Logger.i("!!!!!!!! " + e.toString());
				}
				// The body carries the error currently shown, plus device details, so the support
				// mail describes what the user saw.
				String message = (String) errorText.getText() + "  OS version: " + System.getProperty("os.version") + "; API Level: " + android.os.Build.VERSION.SDK + "; Device: " + android.os.Build.DEVICE + "; Model: " + android.os.Build.MODEL + "; Product: " + android.os.Build.PRODUCT;
				Intent supportMail = new Intent(Intent.ACTION_VIEW);
				// Subject and body are encoded so spaces, '&' or '?' in them cannot split the
				// mailto query; the address is appended as is.
				Uri data = Uri.parse("mailto:?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(message) + "&to=" + address);
				supportMail.setData(data);
				startActivity(supportMail);
			}
		});

		return view;
	}


	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If the extra is missing the id is 0, the query matches no row, and only the cursor
			// close and the adapter refresh below run.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor cursor = downloadManager.query(query);
			if (cursor.moveToFirst()) {
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
				// Success reloads the slide loader and failure fills the error panel; any other
				// status only reaches the adapter refresh.
				if ((DownloadManager.STATUS_SUCCESSFUL == status))
				{
					AnalyticsHelper.event("My Slideshows Download success", null);
					Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_SLIDE_ID);
					if (loader != null) loader.forceLoad();
				}
				else
				if (DownloadManager.STATUS_FAILED == status)
				{
					String name = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));

					if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE)
					{
						StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
						// Both factors are cast to long before multiplying, so 4096-byte blocks
						// times 1,000,000 free blocks give 4,096,000,000 instead of overflowing
						// int.
						long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
						Long totalSize = Long.valueOf(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
						// Shortfall in megabytes: 314,572,800 needed minus 104,857,600 free is
						// 209,715,200 bytes, shown as "200.00 Mb".
						String memoryNeeded = String.format("%1$.2f", (totalSize - bytesAvailable)/1024f/1024f) + " Mb";
						String text = String.format(
								getString(R.string.error_download_memory),
								memoryNeeded,
								name);
						errorText.setText(text);
						errorView.setVisibility(View.VISIBLE);
					}
					else {
						errorText.setText(String.format(
								getString(R.string.error_download_unknown),
								name));
						errorView.setVisibility(View.VISIBLE);
					}
				}
			}
			cursor.close();
			// Refreshes the grid so status changes in the items become visible whatever the
			// download outcome.
			if (collectionAdapter != null) collectionAdapter.notifyDataSetChanged();
		}
	};


	private BroadcastReceiver collectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If the extra is absent this is null, and setItems then only hides the progress bar.
			ArrayList<CollectionItem> collections = intent.getParcelableArrayListExtra(ApiService.PARAM_COLLECTION);
			setItems(collections);
		}
	};


	private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			progressBar.setVisibility(View.INVISIBLE);
			errorText.setText(intent.getStringExtra(ApiService.BROADCAST_ACTION_ERROR_MSG));
			errorView.setVisibility(View.VISIBLE);
		}
	};


	/**
	 * Rebuilds the displayed list from a fresh collection. A null argument hides the progress bar
	 * and leaves the grid unchanged.
	 */
	void setItems(ArrayList<CollectionItem> collection) {
		progressBar.setVisibility(View.INVISIBLE);
		if (collection != null) {
			// One extra slot of capacity for the leading null entry.
			mCollections = new ArrayList<CollectionItem>(collection.size() + 1);
			mCollections.add(null);
			mCollections.addAll(collection);

			// Drops every removed item. The null check keeps the leading null entry in
			// place.
			for (Iterator<CollectionItem> iterator = mCollections.iterator(); iterator.hasNext();) {
				CollectionItem item = iterator.next();
				if (item != null && item.status == CollectionItem.COLLECTION_STATUS_REMOVED)
					iterator.remove();
			}

			// The adapter and its callbacks are made on the first non-null list only; later calls
			// pass the new list and redraw.
			if (collectionAdapter == null) {
				collectionAdapter = new CollectionAdapter(getActivity(), mCollections, errorView, errorText);
				collectionAdapter.setOnAddSlide(new CollectionAdapter.OnSlideListener() {
					@Override
					public void clickAddSlide() {
						((Main2Activity) getActivity()).addNewSlide();
					}


					@Override
					public void shareDownload(final CollectionItem item) {
						// Work starts only when the user presses the dialog's positive button.
						DialogInterface.OnClickListener mAppShareListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
									NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
									// Connectivity is checked first, then free space, before the
									// item is marked as downloading.
									if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
										StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
										long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
										long totalSize = item.size;
										// Strictly less: a file exactly as large as the free space
										// is treated as not fitting.
										if (totalSize < bytesAvailable) {
											// Status is set locally and reported to ApiService
											// before the download starts, so the grid shows the
											// downloading state at once.
											item.status = CollectionItem.COLLECTION_STATUS_DOWNLOADING;
											ApiService.startUpdatePendingStatus(getActivity(), item.urlRemote, CollectionItem.COLLECTION_STATUS_DOWNLOADING);
											collectionAdapter.notifyDataSetChanged();
											long id = DownloadUtils.download(getActivity(), item.urlRemote, item.name);
											// Stores the DownloadManager id; downloadReceiver
											// itself looks up whatever id the completion broadcast
											// carries.
											Utils.setCurrentDownloadId(getActivity(), id);
											AnalyticsHelper.event("My Slideshows Download click", null);
											Toast.makeText(getActivity(), getString(R.string.toast_download_start), Toast.LENGTH_LONG).show();
										} else {
											String memoryNeeded = String.format("%1$.2f", (totalSize-bytesAvailable)/1024f/1024f) + " Mb";

											String text = String.format(
													getString(R.string.error_download_memory),
													memoryNeeded,
													item.name);
											errorText.setText(text);
											errorView.setVisibility(View.VISIBLE);
											DownloadUtils.flurryEvent("share no space on device");
										}
									} else {
										String text = String.format(
												getString(R.string.error_download_conection), item.name);
										errorText.setText(text);
										errorView.setVisibility(View.VISIBLE);
										DownloadUtils.flurryEvent("share no internet");
									}
								} catch (Exception e) {
									DownloadUtils.flurryEvent("share " + e.getClass().getSimpleName());
									Logger.i("!!!!!! " + e.toString());
									String url = item.urlRemote;
									Logger.i(url);
									if (!TextUtils.isEmpty(url)) {
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(i);
									}
								}
							}
						};
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.share_download_title)
								.setMessage(getString(R.string.share_download_text))
								.setPositiveButton(R.string.yes,
										mAppShareListener).show();
					}


					@Override
					public void share(int pos) {

						// pos indexes mCollections, null slot included. '/' becomes '.' and ':'
						// becomes '_', so "Trip: 1/2" maps to file "Trip_ 1.2.mp4" in
						// SlideShowCreator on external storage.
						String dstName = mCollections.get(pos).name.replace('/', '.').replace(':', '_');
						File mediaFile = new File(Environment.getExternalStorageDirectory().getPath() + "/SlideShowCreator/", dstName + ".mp4");
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("video/mp4");
						shareIntent.putExtra(Intent.EXTRA_TEXT, mCollections.get(pos).name);
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mediaFile));
						// Lets the receiving app read the file URI.
						shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						// Wraps the send intent in a chooser titled with share_title.
						shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_title));
						startActivity(shareIntent);
					}
				});

				gridView.setAdapter(collectionAdapter);
			} else {
				collectionAdapter.setCollections(mCollections);
				collectionAdapter.notifyDataSetChanged();
			}
		}
	}

	public void force(){Logger.i("!!!!!!!! force");
		Loader<Cursor> loader = null;
		// The isAdded check keeps getLoaderManager from being called while the fragment is
		// detached; the loader is then left null and nothing reloads.
		if (isAdded()) loader = getLoaderManager().getLoader(LOADER_SLIDE_ID);
		if (loader != null) loader.forceLoad();
	}



	/**
	 * Empties mCollections in place, asks the adapter to redraw, and shows the progress bar until
	 * the next setItems. The try block swallows the NullPointerException thrown when this runs
	 * before setItems has created the adapter.
	 */
	public void clearSlide(){
		Logger.i("!!!!!!!! clearSlide");
		if (mCollections != null){
			mCollections.clear();
		}
		try{
			collectionAdapter.notifyDataSetChanged();
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception e){

		}
	}
}
