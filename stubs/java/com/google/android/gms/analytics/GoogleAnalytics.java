// Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry serves: its trackers send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	public static GoogleAnalytics getInstance(Context context) {
		// A new object on every call here, where the library returns one shared instance.
		return new GoogleAnalytics();
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}
}
