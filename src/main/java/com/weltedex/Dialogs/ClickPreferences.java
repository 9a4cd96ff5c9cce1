package com.weltedex.Dialogs;

import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.Utils;
import com.weltedex.activity.PhotoFragment;

/**
 * Settings row that asks for confirmation and then resets the slideshow being made (pictures,
 * music, timing, transition, logo choice) to AmemApp's initial values.
 */
public class ClickPreferences extends DialogPreference {

	private OnlogoutListener onlogoutListener;

	public ClickPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		setPersistent(false);
		setDialogTitle(R.string.reset_confirm_title);
		setDialogMessage(R.string.reset_confirm_message);
		setPositiveButtonText(R.string.ok);
		setNegativeButtonText(R.string.btn_cancel);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (!positiveResult)
			return;
		Logger.i("ClickPreferences reset");
		AmemApp.imagesFiles.clear();
		AmemApp.musicName = "";
		AmemApp.musicFilePath = "";
		AmemApp.musicFromDevice = false;
		AmemApp.musicDuration = 0;
		// the initial values in AmemApp
		AmemApp.timeType = 0;
		AmemApp.seconds = 3;
		AmemApp.transitionType = 0;
		AmemApp.logoHoliday = "";
		AmemApp.chargedlogo = "no";
		Utils.saveSettings(getContext());
		getContext().sendBroadcast(new Intent(PhotoFragment.ACTION_RELOAD));
		if (onlogoutListener != null)
			onlogoutListener.logout();
	}

	public void setOnLogoutListener(OnlogoutListener l) {
		onlogoutListener = l;
	}

	public interface OnlogoutListener {
		public void logout();
	}
}
