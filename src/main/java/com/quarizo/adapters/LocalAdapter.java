/*
 * Fills a list with one row per local folder, pairing the folder's name with a screenshot read
 * from a file path at the same index. When no file exists at that path, a bundled default icon is
 * shown instead.
 */
package com.quarizo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarizo.mobile.planning.R;

import java.io.File;
import java.util.ArrayList;

/*
 * This adapter is used to show in a row combined images and text
 */
public class LocalAdapter extends ArrayAdapter<String> {

  Context							myContext;
  ArrayList<String>				folderNames;
  ArrayList<String>				screenshotLocations;

  /**
   * screenshotLocations is read by the same position as folderNames, so it must be at least as
   * long as folderNames. Otherwise getView throws IndexOutOfBoundsException.
   */
  public LocalAdapter(final Context context, int textViewResourceId, ArrayList<String> folderNames, ArrayList<String> screenshotLocations)
  {
    super(context, textViewResourceId, folderNames);
    myContext = context;
    this.folderNames = folderNames;
    this.screenshotLocations = screenshotLocations;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    // Inflating the layout for the row
    LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call and convertView is ignored, so rows are never recycled
    // while scrolling.
    View row = inflater.inflate(R.layout.list_images, parent, false);
    
    // A position past the end of folderNames returns the inflated row with nothing set.
    if (position < folderNames.size())
    {
      // Getting the elements from the adapters needed and assign them
      TextView name = (TextView) row.findViewById(R.id.name);
      name.setText(folderNames.get(position));
  	
      ImageView screenshot = (ImageView) row.findViewById(R.id.screenshot);
  	
      File img = new File(screenshotLocations.get(position));
      // The bitmap is decoded only if the file exists. A missing path falls back to
      // ic_default_icon, which keeps the image slot from staying empty.
      if (img.exists())
      {
        Bitmap screenshotBitmap = BitmapFactory.decodeFile(screenshotLocations.get(position));
        screenshot.setImageBitmap(screenshotBitmap);
      }
      else
      {
    	screenshot.setImageResource(R.drawable.ic_default_icon);
      }
    }
    
    return row;
  }
}
