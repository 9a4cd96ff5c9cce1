package com.weltedex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.beldeza.R;
import com.weltedex.Main2Activity;

/**
 * A slideshow page whose help (menu item Main2Activity.MENU_HELP) is the info_photo_layout dialog; the page keeps the
 * dialog's "show again" choice.
 */
public abstract class HelpPageFragment extends SherlockFragment {

    /** The help text, an HTML string resource. */
    protected abstract int getHelpText();

    /** Keeps the "show again" choice; only OK stores it. */
    protected abstract void setHelpShowAgain(boolean showAgain);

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
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.ab_help));
            View view = getSherlockActivity().getLayoutInflater().inflate(R.layout.info_photo_layout, null);
            final CheckBox showAgainCheckBox = (CheckBox) view.findViewById(R.id.InfoShowAgainCheckBox);
            showAgainCheckBox.setChecked(false);
            TextView text = (TextView) view.findViewById(R.id.textInfo);
            text.setText(Html.fromHtml(getString(getHelpText())), TextView.BufferType.SPANNABLE);
            builder.setView(view);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setHelpShowAgain(showAgainCheckBox.isChecked());
                }
            });
            builder.show();
        } catch (IllegalStateException e) {

        }
    }
}
