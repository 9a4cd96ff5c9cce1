/*
 * Lets the user pick a holiday logo from a grid, preview it over the first image, and then apply
 * it, buy it or cancel. Each tap stores the picked id and a free flag, and the positive button's
 * handler reads them later. Logos, their texts and the images come from shared AmemApp fields.
 * Results go to an onFinishListener as ok with the logo id, buy, or cancel.
 */
package com.weltedex.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beldeza.Adapter.LogoAdapter;
import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class HolydayDialog extends AlertDialog{
	
	/**
	 * An Activity is required, as it supplies strings, views and the preview and info dialogs.
	 */
	private final Activity mContext;
	private onFinishListener listener;
	public HolydayDialog(Activity context) {
		super(context, R.style.Theme_Sherlock_Light);
		mContext = context;
	}

	public void setOnFinishListener(onFinishListener listener) {
		this.listener = listener;
	}

	public interface onFinishListener {
		public void cancel();
		public void ok(String pack);
		public void buy();
	}
	
	/**
	 * Stays empty until a grid item is tapped; the positive handler treats empty as nothing
	 * picked.
	 */
	private String id = "";
	private String key_free = "";
	/**
	 * True only after the item at position 0 is tapped.
	 */
	private boolean free = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setCancelable(true);
		
		setTitle(String.format(mContext.getString(R.string.holyday_title),AmemApp.holydayTitle));
		
		
	
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.holyday_layout, null);
		setView(view);
		final LogoAdapter adapter = new LogoAdapter(mContext);
		GridView gridView = (GridView) view.findViewById(R.id.gridView);
		gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long ids) {
					// The adapter uses this index to mark the tapped item, and the redraw shows
					// it.
					adapter.selected = position;
					adapter.notifyDataSetChanged();
					// Each entry pairs an id (first) with data whose inner second is the image URL
					// used for the preview.
					id = AmemApp.logosHolyday.get(position).first;
					// the first logo is free
					if(position == 0) {
						free = true;
						getButton(BUTTON_POSITIVE).setText(mContext.getString(R.string.ok));
					} else {
						free = false;
						if(AmemApp.holyday)
							getButton(BUTTON_POSITIVE).setText(mContext.getString(R.string.ok));
						else
							getButton(BUTTON_POSITIVE).setText(mContext.getString(R.string.ab_buy));
					}
				}
				
			});
			
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
					// 3 dp of padding and 6 dp of margin, converted to pixels for this screen.
					int padding = Utils.convertDpToPx(3, mContext);
					int margin = Utils.convertDpToPx(6, mContext);
					FrameLayout frameLayout = new FrameLayout(mContext);
					ImageView image = new ImageView(mContext);
					FrameLayout.LayoutParams layoutParamsa = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					layoutParamsa.setMargins(margin, margin, margin, margin);
					layoutParamsa.gravity = 15;
					image.setBackgroundResource(R.drawable.popup);
					image.setScaleType(ImageView.ScaleType.FIT_CENTER);
					image.setPadding(padding, padding, padding, padding);
					frameLayout.addView(image );
					
					ImageView logo = new ImageView(mContext);
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					layoutParams.gravity = 15;
					image.setPadding(padding, padding, padding, padding);
					logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
					logo.setLayoutParams(layoutParams);
					frameLayout.addView(logo);
					// A translucent, untitled dialog holds the preview so the layer beneath stays
					// visible around it.
					final Dialog dialog = new Dialog(mContext,android.R.style.Theme_Translucent_NoTitleBar);
					dialog.addContentView(frameLayout, layoutParamsa);
					// preview: the first image with the chosen logo on top
					ImageLoader.getInstance().displayImage(Uri.fromFile(new File(AmemApp.imagesFiles.get(0).getPath())).toString(),image);
					ImageLoader.getInstance().displayImage(AmemApp.logosHolyday.get(position).second.second,logo);
					dialog.show();
					// Tapping the background image closes the preview.
					image.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				    // The long press is not reported as handled.
				    return false;
				}
				
			});
		String btn_ok ;
		// The starting label needs both a logged-in user and holyday; otherwise it reads buy.
		if(AmemApp.userLogined && AmemApp.holyday)
			btn_ok = mContext.getString(R.string.ok);
		else
			btn_ok = mContext.getString(R.string.ab_buy);
		// With holyday false, the handler calls ok for the free logo and buy for any other, so
		// pressing it before any tap (free still false) calls buy; with holyday true, it calls ok
		// with the picked id.
		setButton(BUTTON_POSITIVE, btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// With holyday set and no logo tapped yet, the dialog closes as cancelled.
						if(AmemApp.holyday) {
							if(!id.equals("")) {
								if (listener != null)
									listener.ok(id);
								dismiss();
							} else if (listener != null)
								listener.cancel();
						} else {
							if(free) {
								if(listener != null)
									listener.ok(id);
							} else {
								if(listener != null)
									listener.buy();
							}
							dismiss();
						}
					}
				});
		// negative btn
		setButton(BUTTON_NEGATIVE, mContext.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			
			// The listener hears the cancel; closing is left to the dialog's default button
			// handling.
			public void onClick(DialogInterface dialog, int which) {
				if(listener != null)
					listener.cancel();
			}
		});
		// Opens a second dialog with AmemApp.holydayContent, where web and email links become
		// tappable.
		setButton(BUTTON_NEUTRAL, mContext.getString(R.string.what_isit), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				ScrollView sc = new ScrollView(mContext);
				TextView textView = new TextView(mContext);
				textView.setText(AmemApp.holydayContent);
				textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
				int padding = Utils.convertDpToPx(10, mContext);
				textView.setPadding(padding, padding, padding, padding);
				sc.addView(textView);
				new AlertDialog.Builder(mContext).setTitle(String.format(mContext.getString(R.string.holyday_title),AmemApp.holydayTitle)).setView(sc)
				.setPositiveButton(mContext.getString(R.string.btn_ok), null).show();
			}
		});
		// The view and buttons are set before super.onCreate, which builds the dialog layout from
		// them.
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onBackPressed() {
		// The listener hears the cancel before the default back handling closes the cancelable
		// dialog.
		if(listener != null)
			listener.cancel();
		super.onBackPressed();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			Logger.i("onWindowFocusChanged " + hasFocus);
		}
	}
}
