// Stand-in for Google Analytics: a tracker keeps its hits and sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {

	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	/**
	 * The name is ignored here; the library's tracker sets it as the screen name on later hits.
	 */
	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> hit) {
		hits.add(hit);
	}
}
