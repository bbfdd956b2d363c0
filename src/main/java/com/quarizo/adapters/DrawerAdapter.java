package com.quarizo.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarizo.fragments.LocalFragment;
import com.quarizo.mobile.planning.R;

import java.util.ArrayList;

/*
 * This adapter is used to show in a row combined images and text
 */
public class DrawerAdapter extends ArrayAdapter<String> {

  Context							myContext;
  TextView						localCount;
  ArrayList<String>				itemNames;
  ArrayList<String>				screenshotLocations;
  ArrayList<Integer>				itemIcons;
  ArrayList<Boolean>				alreadyDownloaded;

  /**
   * itemIcons holds drawable resource IDs. It must be at least as long as itemNames, because both
   * are read by the same position.
   */
  public DrawerAdapter(final Context context, int textViewResourceId, ArrayList<String> itemNames, ArrayList<Integer> itemIcons)
  {
    super(context, textViewResourceId, itemNames);
    myContext = context;
    this.itemNames = itemNames;
    this.itemIcons = itemIcons;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    // Inflating the layout for the row
    LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call, and convertView is never reused.
    View row = inflater.inflate(R.layout.list_drawer, parent, false);
    
    // Getting the elements from the adapters needed and assign them
    TextView name = (TextView) row.findViewById(R.id.name);
    name.setText(itemNames.get(position));
    ImageView screenshot = (ImageView) row.findViewById(R.id.icon);
    screenshot.setImageResource(itemIcons.get(position));

    // This requires the context to be an Activity whose fragment tagged "Local" is a
    // LocalFragment. If no such fragment exists, lF is null and building row 1 throws.
    LocalFragment lF = (LocalFragment) ((Activity) getContext()).getFragmentManager().findFragmentByTag("Local");
    
    // This field is overwritten by every row built, so it only ever refers to the most recent row.
    localCount = (TextView) row.findViewById(R.id.item_counter);
    // Only the row at position 1 shows a counter. All other rows hide it.
    if (position == 1)
    	localCount.setText(Integer.toString(lF.getNumberOfLocalDataset()));
    else
    	localCount.setVisibility(View.GONE);
    return row;
  }
}
