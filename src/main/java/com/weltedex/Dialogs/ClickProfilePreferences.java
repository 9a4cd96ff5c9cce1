/*
 * Shows a profile dialog with the stored email and a mail-setting checkbox, and offers logout when
 * more than one account is present. onPrepareDialogBuilder adds the buttons, and onBindDialogView
 * fills the views from the shared AmemApp fields. The close button compares the checkbox with
 * AmemApp.sendEmails and, on a change, sends the new value to the server in a background task.
 * Logout asks for confirmation before handing off to the registered OnlogoutListener.
 */
package com.weltedex.Dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ClickProfilePreferences extends DialogPreference {

	/**
	 * Bound in onBindDialogView; the close handler reads it, so it must be bound before Close is
	 * pressed.
	 */
	private CheckBox mCheckBox;
	private TextView emails;
	private TextView logo;
	private OnlogoutListener onlogoutListener;
	public ClickProfilePreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The preference keeps no value of its own; the mail setting lives in AmemApp.sendEmails
		// instead.
		setPersistent(false);
		setDialogLayoutResource(R.layout.profile_layout);
		this.context = context;
	}
	Context context;

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.title_profile);
		AccountManager accMgr = AccountManager.get(getContext());
		String accountType = "com.google";
		Account[] accounts = accMgr.getAccountsByType(accountType);
		// Logout is offered only with two or more com.google accounts; with zero or one, only
		// Close is shown.
		if(accounts.length > 1)
			builder.setPositiveButton(context.getString(R.string.btn_logout), logout());
		builder.setNegativeButton(context.getString(R.string.button_close), close());
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onBindDialogView(View view) {
		emails = (TextView) view.findViewById(R.id.profile_email);
		logo = (TextView) view.findViewById(R.id.profile_logo);
		mCheckBox = (CheckBox) view.findViewById(R.id.profile_checkbox_mail);
		// Starting from the global flag lets the close handler detect a change by a plain
		// comparison.
		mCheckBox.setChecked(AmemApp.sendEmails);
		getSharedPreferences();
		emails.setText(AmemApp.email);
		 super.onBindDialogView(view);
	}
	
	/**
	 * Nothing is sent when the checkbox still matches the global flag; otherwise the flag changes
	 * at once and the request runs off the UI thread.
	 */
	private DialogInterface.OnClickListener close() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(AmemApp.sendEmails != mCheckBox.isChecked()) {
					AmemApp.sendEmails = mCheckBox.isChecked();
					// This captured copy is what gets sent and what a revert flips back from, even
					// if the global flag changes again meanwhile.
					final boolean sendEmails = AmemApp.sendEmails;
					// sends the new mail setting to the server; reverts it if the server does not answer "ok"
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							HttpURLConnection https = null;
							try {
								// The status parameter is 1 when mails are enabled and 0 when
								// disabled, so unchecking sends status=0.
								URL url = new URL("https://api.example/EditUserProfile.ashx?hash=" + AmemApp.hash + "&status=" +(sendEmails?1:0));
								https = (HttpURLConnection) url.openConnection();
								https.setReadTimeout(60000);
								https.setConnectTimeout(60000);
								BufferedReader reader = new BufferedReader(new InputStreamReader(https.getInputStream()));
								Logger.i(url.getPath());
								String line;
								String jString = "";
								// Lines are joined without separators and then parsed as one JSON
								// object.
								while ((line = reader.readLine()) != null) {
									jString += line;
									Logger.i("EditUserProfile: " + line);
								}
								reader.close();
								JSONObject jObj = new JSONObject(jString);
								// A reply without a status key keeps the new setting; any status
								// other than "ok" restores the earlier one.
								if(jObj.has("status") && !jObj.getString("status").equals("ok"))
									AmemApp.sendEmails = !sendEmails;
							} catch (Exception e) {
								// on failure the earlier setting is restored
								AmemApp.sendEmails = !sendEmails;
							} finally {
								// Runs on success and on failure, so the connection is released
								// either way.
								if(https != null)
									https.disconnect();
							}
							return null;
						}
						
					}.execute();
				}
			}
		};
	}
	
	/**
	 * The first click only opens a confirmation; logout happens on its OK button.
	 */
	private DialogInterface.OnClickListener logout() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new AlertDialog.Builder(context)
						.setTitle(context.getString(R.string.logout))
						.setMessage(context.getString(R.string.are_you_sure_logout))
						.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// With no listener registered, confirming closes the prompt and
								// does nothing else.
								if(onlogoutListener != null)
									onlogoutListener.logout();
							}
						}).show();
			}
		};
	}

	public void setOnLogoutListener(OnlogoutListener l) {
		onlogoutListener = l;
	}
	
	public interface OnlogoutListener {
		public void logout();
	}
}
