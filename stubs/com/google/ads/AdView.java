/*
 * Plain stand-in for the banner view of the old Google AdMob SDK, which no package registry
 * serves. It is an empty view that the activities can add to their layouts; it loads and shows
 * no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest adRequest) {
	}

	public void destroy() {
	}
}
