/*
 * Binds one radio group to AmemApp.transitionType. RADIO_IDS maps the stored index to a button id
 * and each checked id back to its index, and the settings are saved on every change.
 */
package com.weltedex.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.Utils;

/**
 * Transition page: AmemApp.transitionType is the index of the checked button, 0..3.
 */
public class TransitionFragment extends HelpPageFragment {

    /**
     * Array order defines the stored value: the button at index i stands for transitionType i.
     */
    private static final int[] RADIO_IDS = {R.id.transitionRadio0, R.id.transitionRadio1,
            R.id.transitionRadio2, R.id.transitionRadio3};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.i("TransitionFragment onCreateView");
        View view = inflater.inflate(R.layout.transition_layout, container, false);
        setHasOptionsMenu(true);

        RadioGroup transitionRadioGroup = (RadioGroup) view.findViewById(R.id.transitionRadioGroup);
        // An out-of-range stored value leaves no button checked instead of indexing past the
        // array; checking happens before the listener is set, so it saves nothing.
        if (AmemApp.transitionType >= 0 && AmemApp.transitionType < RADIO_IDS.length)
            transitionRadioGroup.check(RADIO_IDS[AmemApp.transitionType]);

        transitionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id that matches no entry, such as the -1 a cleared group reports, leaves the
                // type unchanged and saves nothing.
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
    protected int getHelpText() {
        return R.string.textTrInfo;
    }

    @Override
    protected void setHelpShowAgain(boolean showAgain) {
        AmemApp.transitionInfoShowAgain = showAgain;
    }

}
