/*
 * Shows the signed-in user's profile in an alert dialog: the email from AmemApp, how many logo
 * videos are left (blank when subscribed or none remain), and a checkbox for the email setting. On
 * Close, a changed checkbox is written to AmemApp.sendEmails at once and then sent to the server
 * on an AsyncTask, which restores the earlier value if the request fails or the reply carries a
 * non-"ok" status. A logout button is added only when the device holds more than one Google
 * account; it asks for confirmation, dismisses the dialog and calls logout on the static listener,
 * which must be set through setOnProfileDialogFinish beforehand.
 */
package com.beldeza.Dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ProfileDialog extends AlertDialog {

	private final Activity mContext;
	private TextView emails, logo;
	private CheckBox mCheckBox;
	/**
	 * Static, so the last listener set is shared by every instance; while it is null a confirmed
	 * logout only dismisses the dialog.
	 */
	private static OnProfileDialogFinish mListener;

	public ProfileDialog(Activity context) {
		super(context);
		mContext = context;
	}

	public static void setOnProfileDialogFinish(OnProfileDialogFinish onAccountHelperFinish) {
		mListener = onAccountHelperFinish;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setCancelable(true);
		View view = getLayoutInflater().inflate(R.layout.profile_layout, null);
		setView(view);
		setTitle(R.string.title_profile);

		/* Get list account */
		AccountManager accMgr = AccountManager.get(getContext());
		String accountType = "com.google";
		// Only accounts of type com.google are fetched; their count decides at the end of onCreate
		// whether a logout button is added.
		Account[] accounts = accMgr.getAccountsByType(accountType);

		emails = (TextView) view.findViewById(R.id.profile_email);
		logo = (TextView) view.findViewById(R.id.profile_logo);
		mCheckBox = (CheckBox) view.findViewById(R.id.profile_checkbox_mail);
		mCheckBox.setChecked(AmemApp.sendEmails);

		SharedPreferences userSettings = getContext().getSharedPreferences("logo", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		// The stored count replaces the in-memory one; if the "logo" preferences have no such key,
		// the current AmemApp value is kept.
		AmemApp.DoneLogoVideos = userSettings.getInt("DoneLogoVideos", AmemApp.DoneLogoVideos);

		// With TotalLogoVideos 10 and DoneLogoVideos 3 the label shows 7 through the amount_logo
		// format; a zero or negative result, or an active subscription, leaves the label empty.
		int remaining = AmemApp.TotalLogoVideos - AmemApp.DoneLogoVideos;
		String remainingText = String.valueOf(remaining);
		if (!AmemApp.subscription && remaining > 0) {
			logo.setText(String.format(mContext.getString(R.string.amount_logo), remainingText));
		} else {
			logo.setText("");
		}

		setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.button_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EasyTracker.getTracker().sendEvent("profile_dialog", "click", "close", null);
				// A request goes out only when the checkbox differs from the current setting; an
				// unchanged box just closes the dialog.
				if (AmemApp.sendEmails != mCheckBox.isChecked()) {
					AmemApp.sendEmails = mCheckBox.isChecked();
					// The value chosen at click time is captured so the background task restores
					// exactly its opposite, whatever AmemApp.sendEmails holds later.
					final boolean sendEmails = AmemApp.sendEmails;
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							HttpURLConnection https = null;
							try {
								// The user hash identifies the profile, and status 1 or 0 carries
								// the new choice.
								URL url = new URL("https://ssc1.music-service.example/EditUserProfile.ashx?hash=" + AmemApp.hash + "&status=" + (sendEmails ? "1" : "0"));
								https = (HttpURLConnection) url.openConnection();
								https.setReadTimeout(60000);
								https.setConnectTimeout(60000);

								BufferedReader reader = new BufferedReader(new InputStreamReader(https.getInputStream()));

								// Query holds the user hash, so only the endpoint is logged
								Logger.i(url.getProtocol() + "://" + url.getHost() + url.getPath());
								String read = "";

								for (String line; (line = reader.readLine()) != null; ) {
									read += line;
									Logger.i("EditUserProfile: " + line);
								}
								reader.close();
								// A reply without a "status" key keeps the new value; an exception
								// thrown while connecting or parsing restores the earlier one below.
								JSONObject json = new JSONObject(read);
								// Revert the local setting when the server rejects the change
								if (json.has("status") && !json.getString("status").equals("ok"))
									AmemApp.sendEmails = !sendEmails;
							} catch (Exception e) {
								Logger.i(e);
								// Any failure, such as a network error or a reply that is not
								// JSON, puts back the value held before the click.
								AmemApp.sendEmails = !sendEmails;
							} finally {
								if (https != null)
									https.disconnect();
							}
							return null;
						}
					}.execute();
				}
			}
		});
		if (accounts.length > 1) {
			setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(R.string.btn_logout), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logoutClick();
				}
			});
		}
		// AlertDialog builds its layout from the view, title and buttons in super.onCreate, so all
		// of them are set before this call.
		super.onCreate(savedInstanceState);
	}

	private void logoutClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setTitle(mContext.getString(R.string.logout))
				.setMessage(mContext.getString(R.string.are_you_sure_logout))
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The profile dialog is closed before the listener runs, so the listener's
						// work does not happen behind it.
						dismiss();
						EasyTracker.getTracker().sendEvent("profile_dialog", "click", "logout", null);
						if (mListener != null)
							mListener.logout();
					}
				});
		builder.show();
	}


	@Override
	protected void onStart() {
		super.onStart();
		Logger.i("onStart");
		// The email is set on every start, so each showing reflects the current AmemApp.email.
		emails.setText(AmemApp.email);
	}

	/**
	 * Of these callbacks, only logout is called by this dialog.
	 */
	public interface OnProfileDialogFinish {
		public void logout();

		public void logoutFacebook();

		public void logoutFacebookAccount();
	}
}
