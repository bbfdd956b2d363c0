package com.quarizo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarizo.mobile.planning.R;

import java.util.ArrayList;

/*
 * This adapter is used to show in a row combined images and text
 */
public class OnlineAdapter extends ArrayAdapter<String> {

	Context							myContext;
	ArrayList<String>				folderNames;
	ArrayList<String>				folderSizes;
	ArrayList<String>				screenshotLocations;
	ArrayList<Boolean>				alreadyDownloaded;
	int 							nbFolders;


	/**
	 * Use to show the folder elements
	 * @param context
	 * @param textViewResourceId
	 * @param folderNames the name of the folders
	 */
	public OnlineAdapter(final Context context, final int textViewResourceId, final ArrayList<String> folderNames)
	{
		super(context, textViewResourceId, folderNames);
		myContext = context;
		this.folderNames = folderNames;
		// Every row is treated as a folder. The other lists stay null, so each row gets the folder
		// image and no size.
		nbFolders = folderNames.size();
	}
  
	public OnlineAdapter(final Context context, final int textViewResourceId, final ArrayList<String> folderNames, final ArrayList<String> folderSizes, final ArrayList<String> screenshotLocations, final ArrayList<Boolean> alreadyDownloaded)
	{
		super(context, textViewResourceId, folderNames);
		myContext = context;
		this.folderNames = folderNames;
		this.folderSizes = folderSizes;
		this.screenshotLocations = screenshotLocations;
		this.alreadyDownloaded = alreadyDownloaded; 
		// The first nbFolders names are folders, and the remaining names are items that line up
		// with the other lists. For example, with 5 names and 3 sizes, nbFolders is 2, and
		// position 3 reads index 1.
		nbFolders = this.folderNames.size() - this.folderSizes.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Inflating the layout for the row
		LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View row = inflater.inflate(R.layout.list_images, parent, false);
		
		// Getting the elements from the adapters needed and setting them
		TextView name = (TextView) row.findViewById(R.id.name);
		name.setText(folderNames.get(position));
		
		// Item rows need both lists to be present and non-empty. Folder rows (position <
		// nbFolders) never show a size.
		if (folderSizes != null && folderSizes.size() != 0 && alreadyDownloaded != null && alreadyDownloaded.size() != 0 && position >= nbFolders) // If we have folder sizes assigned, we might have to use them or not
		{
			TextView size = (TextView) row.findViewById(R.id.size);
			
			if (alreadyDownloaded.get(position - nbFolders))
			{
				size.setText("Cached");
				size.setTextColor(Color.BLUE);
			}
			else
			{
				// This throws NumberFormatException if the size is not a decimal integer. It is
				// also limited to int, so sizes must stay below 2^31 bytes.
				String realSize = convertSize(Integer.parseInt(folderSizes.get(position - nbFolders)));
				size.setText(realSize);
			}
		}
		
		// If the screen shot isn't null and is a model we will set it, else a folder image is put
		if (screenshotLocations != null && screenshotLocations.size() != 0 && position >= nbFolders)
		{
			ImageView screenshot = (ImageView) row.findViewById(R.id.screenshot);
			// matches("") is true only for the empty string.
			if (!screenshotLocations.get(position - nbFolders).matches("")) // If the string is empty, it means that we didn't have any preview when we obtained it, the default image is then used
			{
				Bitmap screenshotBmp = BitmapFactory.decodeFile(screenshotLocations.get(position - nbFolders));
				screenshot.setImageBitmap(screenshotBmp);
			}
			else
			{
				screenshot.setImageResource(R.drawable.ic_default_icon);
			}
		}
		else
		{
			((ImageView) row.findViewById(R.id.screenshot)).setImageResource(R.drawable.folder);
		}
		
		return row;
	}
  
	/**
	 * Simple convertion of size given in bytes to a string with units
	 * @param sizeToConvert size in bytes
	 * @return a string with proper units
	 */
	@SuppressLint("DefaultLocale")
	public String convertSize(final int sizeToConvert)
	{
		// Each unit is used only when the value is strictly greater than one of that unit. For
		// example, 1024 gives "1024 Bytes", 1536 gives "1.50 kB", and 5242880 gives "5.00 MB".
		// Formatting uses the default locale, so the decimal separator can be a comma.
		String convertedSize;
		float b = 1024;
		float mb = b * b;
		float gb = mb * b;
		// GB is reachable because an int can reach about 1.99 GB. Negative input falls through to
		// the "Bytes" branch.
		float tempSize = sizeToConvert / gb;
		if (tempSize > 1)
			convertedSize = String.format("%.2f GB", sizeToConvert / gb);
		else
		{
			tempSize = sizeToConvert / mb;
			if (tempSize > 1)
				convertedSize = String.format("%.2f MB", sizeToConvert / mb);
			else
			{
				tempSize = sizeToConvert / b;
				if (tempSize > 1)
					convertedSize = String.format("%.2f kB", sizeToConvert / b);
				else
					convertedSize = String.format("%d Bytes", sizeToConvert);
			}
		}
		return convertedSize;
	}

}
