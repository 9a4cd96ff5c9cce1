package com.weltedex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.Utils;

/**
 * Transition page: AmemApp.transitionType is the index of the checked button, 0..3.
 */
public class TransitionFragment extends SherlockFragment {

    private static final int[] RADIO_IDS = {R.id.transitionRadio0, R.id.transitionRadio1,
            R.id.transitionRadio2, R.id.transitionRadio3};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.i("TransitionFragment onCreateView");
        View view = inflater.inflate(R.layout.transition_layout, container, false);
        setHasOptionsMenu(true);

        RadioGroup transitionRadioGroup = (RadioGroup) view.findViewById(R.id.transitionRadioGroup);
        if (AmemApp.transitionType >= 0 && AmemApp.transitionType < RADIO_IDS.length)
            transitionRadioGroup.check(RADIO_IDS[AmemApp.transitionType]);

        transitionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < RADIO_IDS.length; i++) {
                    if (RADIO_IDS[i] == checkedId) {
                        AmemApp.transitionType = i;
                        Utils.saveSettings(getActivity());
                    }
                }
            }
        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // help menu item
        case 1004:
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
            text.setText(Html.fromHtml(getString(R.string.textTrInfo)), TextView.BufferType.SPANNABLE);
            builder.setView(view);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    AmemApp.transitionInfoShowAgain = showAgainCheckBox.isChecked();
                }
            });
            builder.show();
        } catch (IllegalStateException e) {

        }
    }

}
