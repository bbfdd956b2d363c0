// The host's part of the README's start: Robolectric stands in for the device, launches MainActivity and
// prints the texts its screen shows.
package com.quarizo.mobile.planning;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println(texts(activity.getWindow().getDecorView()));
	}

	static String texts(View view) {
		String texts = view instanceof TextView ? ((TextView) view).getText() + " | " : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return view.getVisibility() == View.VISIBLE ? texts : "";
	}
}
