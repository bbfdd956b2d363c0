/*
 * Shows the dataset folders downloaded under the shared Downloads directory as a searchable list,
 * and lets the user open or delete them. The folder is listed into three parallel lists: on-disk
 * folder names, display names read from each folder's info.txt, and screenshot paths. Index i in
 * each list refers to the same folder, and each list has a backup copy that filter rebuilds from.
 * onStart must list the folder, through updateInfoMessage, before it builds the adapter, because
 * the lists are null until then. A tap opens GlActivity on the folder, and a long press deletes it
 * and notifies the "Remote" fragment and MainActivity.
 */
package com.quarizo.fragments;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvono.KiwiViewer.KiwiNative;
import com.quarizo.adapters.LocalAdapter;
import com.quarizo.mobile.planning.FileManager;
import com.quarizo.mobile.planning.GlActivity;
import com.quarizo.mobile.planning.MainActivity;
import com.quarizo.mobile.planning.R;
import com.quarizo.mobile.planning.VersionCheck;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class LocalFragment extends ListFragment {

    /**
     * Display names shown in the list: the full info.txt text, or "NO NAME" when a folder has
     * none.
     */
    public ArrayList<String> localFolders;
    /**
     * Path to each row's screenshot.jpg, added whether or not the file exists.
     */
    public ArrayList<String> screenshotLocations;
	/**
	 * Real folder names on disk, used to build the paths for opening and deleting.
	 */
	public ArrayList<String> unmodifiedLocalFolders;

	/**
	 * Ends with a slash because folder names are appended directly: localData + "abc" gives
	 * ".../QuariZo/abc".
	 */
	public String localData = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+"/QuariZo/";
	public View rootView;
	
	/** This log file path is used by the C++ native code to display log locally */
	public String logFilePath;
	
	/** This boolean is used to prevent the dialog from popping twice 
	 * when dowloading a new version of the application */
	public boolean isDisplayed = false;

	public LocalAdapter adapter;

	/**
	 * Copies of the three lists taken after a full listing, so filtering can narrow the rows and
	 * later restore them.
	 */
	ArrayList<String> folderNamesBackUp;
	ArrayList<String> screenshotBackUp;
	ArrayList<String> unmodifiedBackUp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// UI elements
		rootView = inflater.inflate(R.layout.fragment_local, null);
		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logFilePath = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("log_file_path","");

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                AlertDialog alertDialog = new AlertDialog.Builder(LocalFragment.this.getActivity()).create();
                alertDialog.setTitle("Delete Local Dataset");
                alertDialog.setMessage("Are you sure you want to delete this local dataset?");

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        // The path comes from the on-disk name, while the dialog was opened on the
                        // displayed row, so both lists must still share indices here.
                        File f = new File(localData + unmodifiedLocalFolders.get(position));
                        FileManager.deleteRecursive(f);

                        // Drops the first backup entry whose display name matches the deleted row,
                        // so that clearing the filter later does not bring the row back.
                        for(int i = 0; i < localFolders.size(); i++)
						{
							if(folderNamesBackUp.get(i).equals(localFolders.get(position)))
							{
								folderNamesBackUp.remove(i);
								unmodifiedBackUp.remove(i);
								screenshotBackUp.remove(i);
								break;
							}
						}


                        // Removes the same index from all three lists so they stay aligned.
                        localFolders.remove(position);
                        unmodifiedLocalFolders.remove(position);
                        screenshotLocations.remove(position);

						OnlineFragment of = (OnlineFragment)getActivity().getFragmentManager().findFragmentByTag("Remote");
						of.onFilesDelete();

						MainActivity.toastNotification(getActivity(), "Folder successfully deleted.", Toast.LENGTH_SHORT);

						((LocalFragment)getActivity().getFragmentManager().findFragmentByTag("Local")).updateInfoMessage();
						adapter = new LocalAdapter(getActivity(), R.layout.list_images, localFolders, screenshotLocations);
						setListAdapter(adapter);

						((MainActivity)getActivity()).onLocalChange();

                        dialog.dismiss();
                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });


				alertDialog.show();

                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });
    }

	@Override
	public void onStart() {
		super.onStart();
		updateInfoMessage();
		adapter = new LocalAdapter(getActivity(), R.layout.list_images, localFolders, screenshotLocations);
		setListAdapter(adapter);
	}

	// Launch a new activity for the dataset selected
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent =  new Intent(getActivity(), GlActivity.class);
		// Opens by the on-disk folder name. The log message uses the display name instead.
		String directoryPath = localData + unmodifiedLocalFolders.get(position);
		intent.putExtra("GLACTIVITY_DIRECTORY_PATH", directoryPath);
		KiwiNative.addLogMessage("NAVIGATION - Opening folder " + localFolders.get(position), logFilePath);
		getActivity().startActivity(intent);
	}
	private void listLocalDirectory() {
		File downloadDirectory = new File(localData);

		if (!downloadDirectory.exists()) {
			// mkdirs() creates the missing parents too.
			downloadDirectory.mkdirs();
		}
		// A folder that can't be listed shows as empty.
		unmodifiedLocalFolders = FileManager.listNames(downloadDirectory);
		localFolders = new ArrayList<String>();
		screenshotLocations = new ArrayList<String>();

		// The check runs on the first listing. The folder is listed again afterwards so the rows
		// match the directory as it stands once the check is done.
		VersionCheck vc = new VersionCheck(unmodifiedLocalFolders, getActivity());
		boolean differentVersion = vc.checkCompatibility();

		// A new version was downloaded
		if(differentVersion){
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle("Information");
			alert.setMessage("You downloaded a new version of the application. The local database has been cleaned.");

			alert.setPositiveButton( "Ok" , new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
			// isDisplayed stays true for the rest of this fragment instance, so later listings do
			// not show the dialog again.
			if(isDisplayed==false)
			{
				alert.show();
				isDisplayed = true;
			}
		}
		unmodifiedLocalFolders = FileManager.listNames(downloadDirectory);

		for (int i = 0; i < unmodifiedLocalFolders.size(); i++) {
			// Only display non-corrupted downloads (".tmp" indicates the file hasn't finished downloading)
			if (!unmodifiedLocalFolders.get(i).endsWith(".tmp")) {
				FileInputStream fis;
				String filename = "";
				File fl = new File(localData+unmodifiedLocalFolders.get(i)+"/info.txt");
				if (fl.exists()) {
					try {
						fis = new FileInputStream(fl);
						BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
						StringBuilder sb = new StringBuilder();
						String line = null;
						// Each line keeps a trailing "\n", so a one-line info.txt "Knee" is shown
						// as "Knee\n".
						while ((line = reader.readLine()) != null) {
							sb.append(line).append("\n");
						}
						reader.close();
						filename = sb.toString();
						fis.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// If reading fails, the empty filename is still added, which keeps the row
					// aligned with its folder.
					localFolders.add(filename);
				}else{
					localFolders.add("NO NAME");
				}
				screenshotLocations.add(localData+unmodifiedLocalFolders.get(i)+"/screenshot.jpg");
			} else {
				// Unlisted too, so that row i opens and deletes folder i.
				unmodifiedLocalFolders.remove(i);
				// Stepping back reexamines the element that moved into slot i. For ["a.tmp","b"],
				// "a.tmp" is removed, i becomes -1, and the loop then checks "b" at 0.
				i--;
			}
		}
		folderNamesBackUp = new ArrayList<String>();
		screenshotBackUp = new ArrayList<String>();
		unmodifiedBackUp = new ArrayList<String>();

		folderNamesBackUp.addAll(localFolders);
		screenshotBackUp.addAll(screenshotLocations);
		unmodifiedBackUp.addAll(unmodifiedLocalFolders);
	}
	//update the number of local datasets available
	public int getNumberOfLocalDataset(){
		// Listing the folder again here resets any filter and refreshes the backups.
		listLocalDirectory();
		return localFolders.size();
	}

	public void updateInfoMessage(){
		// Show the info message depending on whether local datasets are available
		TextView text = (TextView) rootView.findViewById(R.id.footer);
		// This call also lists the folder again, which is why onStart relies on it to fill the
		// lists.
		if (getNumberOfLocalDataset() == 0) {
			text.setText(R.string.info_welcome_empty);
		} else {
			text.setText(R.string.info_local_fragment);
		}
	}
	
	/**
	 * Matches case-insensitively by substring on display names only. For example, "kn" keeps
	 * "Knee\n" and drops "Hip\n". Empty text restores every backed-up row.
	 */
	public void filter(String charText) {
	    charText = charText.toLowerCase(Locale.getDefault());

	    // Fresh lists are created, so the backups are never changed by filtering.
	    localFolders = new ArrayList<String>();
	    screenshotLocations = new ArrayList<String>();
	    unmodifiedLocalFolders = new ArrayList<String>();

		if (charText.length() == 0) {
			localFolders.addAll(folderNamesBackUp);
			screenshotLocations.addAll(screenshotBackUp);
			unmodifiedLocalFolders.addAll(unmodifiedBackUp);
		}
		else {
			for (int i = 0; i < folderNamesBackUp.size(); i++) {
				if (folderNamesBackUp.get(i).toLowerCase(Locale.getDefault()).contains(charText)) {
					localFolders.add(folderNamesBackUp.get(i));
					screenshotLocations.add(screenshotBackUp.get(i));
					unmodifiedLocalFolders.add(unmodifiedBackUp.get(i));
				}
			}
		}
	    adapter = new LocalAdapter(getActivity(), R.layout.list_images, localFolders, screenshotLocations);
		setListAdapter(adapter);
	}
}
