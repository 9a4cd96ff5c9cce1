// Stand-in for Google Play billing (not served by any registry here, not rebuilt): it answers unpaid;
// only a test's own call may set a purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Google Play billing (not rebuilt here): it answers unpaid; only a test's own call may set a purchase. */
public final class PlayBilling {

	public interface OnPurchaseFinished {
		void onPurchaseFinished(String sku, boolean paid);
	}

	private static final Set<String> purchased = new HashSet<String>();
	private static PlayBilling instance;

	private PlayBilling() {
	}

	public static synchronized PlayBilling getInstance(Context context) {
		if (instance == null) {
			instance = new PlayBilling();
		}
		return instance;
	}

	public boolean isPurchased(String sku) {
		synchronized (purchased) {
			return purchased.contains(sku);
		}
	}

	public void purchase(Activity activity, final String sku, final OnPurchaseFinished listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPurchaseFinished(sku, isPurchased(sku));
				}
			}
		});
	}

	/** For tests only. */
	public static void setPurchasedForTest(String sku, boolean paid) {
		synchronized (purchased) {
			if (paid) {
				purchased.add(sku);
			} else {
				purchased.remove(sku);
			}
		}
	}
}
