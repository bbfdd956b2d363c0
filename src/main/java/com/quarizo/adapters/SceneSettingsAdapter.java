/*
 * Lists organs, one row each, with a visibility check mark and a transparency button. Each row
 * reads and writes two parallel arrays (organsStatus and organsTransparency) that share their
 * index with organsList. Clicks update those arrays in place, push the change to KiwiNative, and
 * then call notifyDataSetChanged so that getView redraws every row from the new values.
 */
package com.quarizo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvono.KiwiViewer.KiwiNative;
import com.quarizo.mobile.planning.R;

import java.util.ArrayList;

/*
 * This adapter is used to show in a row combined images and text
 */
public class SceneSettingsAdapter extends ArrayAdapter<String> {

	Context							myContext;
	/**
	 * Per-organ visibility: 1 means shown. The row click flips it with 1 - status, so it stays
	 * within 0 and 1 as long as it starts there.
	 */
	public	int[]					organsStatus;
	/**
	 * Holds one opacity per organ. The transparency click cycles it through 1.0, 0.5, 0.2, 0.1 and
	 * 0.05.
	 */
	public	double[]					organsTransparency;
	ArrayList<String>				organsList;
	ArrayList<String>				listSettings;
	ArrayList<String>				concatSettingsOrgans;

	public SceneSettingsAdapter(final Context context, int textViewResourceId, ArrayList<String> organsList,
	      int[] organsStatus, double[] organsTransparency) {
		super(context, textViewResourceId, organsList);
		this.organsList = organsList;
		this.organsStatus = organsStatus;
		this.organsTransparency = organsTransparency;
		myContext =context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Inflating the layout for the row
		LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View row = inflater.inflate(R.layout.scene_settings, parent, false);

		// Getting the elements from the adapters needed and setting them
		final TextView label = (TextView) row.findViewById(R.id.organ_name);
		final ImageView check = (ImageView) row.findViewById(R.id.organ_check);

		final ImageButton transparency = (ImageButton) row.findViewById(R.id.button_transparency);

		// Rows past the end of organsTransparency get no label, check mark, icon or listeners.
		if (position < organsTransparency.length)
		{
			// Uses exact double equality against the five cycle values. Any other value leaves the
			// button's default background.
			if (organsTransparency[position] == 1.0)
				transparency.setBackgroundResource(R.drawable.transparency_100);
			else if (organsTransparency[position] == 0.5)
				transparency.setBackgroundResource(R.drawable.transparency_075);
			else if (organsTransparency[position] == 0.2)
				transparency.setBackgroundResource(R.drawable.transparency_050);
			else if (organsTransparency[position] == 0.1)
				transparency.setBackgroundResource(R.drawable.transparency_025);
			else if (organsTransparency[position] == 0.05)
				transparency.setBackgroundResource(R.drawable.transparency_000);

			// Copies position into a final local so that both click listeners can capture it.
			final int organ_position = position;

			// Set listener to change mode for one of the transparency
			OnClickListener transparencyClick = new OnClickListener() {

				// Steps to the next value in the cycle, for example 0.2 becomes 0.1 and 0.05 wraps
				// back to 1.0. A value outside the cycle is left unchanged but is still sent to
				// KiwiNative.
				@Override
				public void onClick(View v) {

					// Modifying the transparency dynamically
					if (organsTransparency[organ_position] == 1.0)
						organsTransparency[organ_position] = 0.5;
					else if (organsTransparency[organ_position] == 0.5)
						organsTransparency[organ_position] = 0.2;
					else if (organsTransparency[organ_position] == 0.2)
						organsTransparency[organ_position] = 0.1;
					else if (organsTransparency[organ_position] == 0.1)
						organsTransparency[organ_position] = 0.05;
					else if (organsTransparency[organ_position] == 0.05)
						organsTransparency[organ_position] = 1.0;

					// Showing the model back in case it was hidden
					KiwiNative.showModel(organsList.get(organ_position));
					// Changing transparency always makes the organ visible again, so the status is
					// set to match the showModel call above.
					organsStatus[organ_position] = 1;

					KiwiNative.setOrganTransparency(organsTransparency[organ_position], organsList.get(organ_position));
					// After the single-organ update, the whole array is sent as well, so the
					// native side holds every organ's current value.
					KiwiNative.updateOrgansTransparency(organsTransparency);

					notifyDataSetChanged();
				}
			};

			// Allows the user to toggle organ visibility by clicking the row
			OnClickListener rowClick = new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// When transparency is exactly 0.0 the status is not flipped, and the show or
					// hide call below just reapplies the current status. For example, status 1
					// with transparency 0.5 becomes 0, and hideModel is called.
					if (organsTransparency[organ_position] != 0.0)
						organsStatus[organ_position] = 1 - organsStatus[organ_position];

					if (organsStatus[organ_position] == 1)
						KiwiNative.showModel(organsList.get(organ_position));
					else
						KiwiNative.hideModel(organsList.get(organ_position));

					notifyDataSetChanged();
				}
			};

			// Set listeners for row visibility toggling and transparency cycling
			row.setOnClickListener(rowClick);
			transparency.setOnClickListener(transparencyClick);
			
			// The check mark is shown only when the status is exactly 1. INVISIBLE is used rather
			// than GONE so the row keeps its layout.
			if (organsStatus[position] == 1)
				check.setVisibility(View.VISIBLE);
			else
				check.setVisibility(View.INVISIBLE);
			
			label.setText(organsList.get(position));
			label.setTextColor(Color.BLACK);

		}

		return row;
	}
}
