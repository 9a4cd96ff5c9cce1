/*
 * Specializes Main2Activity: getFirstLogo returns 1 for any argument, finishing purchases
 * refreshes the options menu and closes the account callback when present, and initMarket just
 * sets AmemApp.subscription.
 */
package com.weltedex.activity;

import com.beldeza.AmemApp;
import com.weltedex.Main2Activity;

public class MainActivity extends Main2Activity {

    @Override
    protected int getFirstLogo(int i) {
        return 1;
    }


    @Override
    protected void setPurchasesFinish() {
        invalidateOptionsMenu();
        if (onAccountClose != null)
            onAccountClose.close();
    }

    @Override
    protected void initMarket() {
        AmemApp.subscription = true;
    }

}
