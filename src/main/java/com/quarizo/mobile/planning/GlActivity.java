/*
 * Runs a 3D viewer screen: onCreate installs a fragment whose KiwiGLSurfaceView loads the dataset
 * in a directory named by the launching intent, shows that directory's info.txt and locks the
 * screen to its current orientation. Button handlers on the activity forward to KiwiNative to
 * reset or switch the camera, show or hide models, and log actions with the file path read from
 * preferences. An organ manager dialog lists organ names from KiwiNative through a
 * SceneSettingsAdapter, whose status array is toggled by taps and re-read after hide all or show
 * all. Back navigation and the settings panels respond only once the fragment reports the dataset
 * loaded.
 */
package com.quarizo.mobile.planning;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvono.KiwiViewer.KiwiGLSurfaceView;
import com.galvono.KiwiViewer.KiwiNative;
import com.quarizo.adapters.SceneSettingsAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class is used for 3D exploration. In this class are implemented
 * all functions to manipulate OpenGlView and controller functions.
 */


public class GlActivity extends Activity {
	
	/**
	 * Set in every onCreate, either to a new fragment or to the one the FragmentManager restored,
	 * so the button handlers reach the surface view through it.
	 */
	PlaceholderFragment phf;
	
	ListView organsListView;
	/**
	 * Organ names in KiwiNative order; a row position in the list view indexes this list and the
	 * adapter's status array alike. It stays null until the organ manager first opens.
	 */
	private ArrayList<String> organsList;
	String logFilePath;
	private int[] organsStatus;
	/**
	 * Stays null until the dialog first opens, and so marks whether the starting values have
	 * already been sent to KiwiNative.
	 */
	private double[] organsTransparency;
	private SceneSettingsAdapter adapter;
	ImageView helper;
	Dialog organDialog;
	boolean isInitialized = false;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gl);

        // A recreated activity takes the fragment that the FragmentManager restored.
        phf = savedInstanceState == null ? new PlaceholderFragment() : (PlaceholderFragment) getFragmentManager().findFragmentById(R.id.container);
        // The fragment hands this reference on to the surface view when it builds its view.
        phf.activity = this;
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, phf)
                    .commit();
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Gives an empty string when the preference is unset; the value is passed unchanged to
        // each addLogMessage call.
        logFilePath = sharedPref.getString("log_file_path", "");
    }

    public void postLoadDataset(String filePath, boolean result, String errorTitle, String errorMessage)
    {

    }
    
    @Override
    public void onBackPressed() {
        // Back presses are ignored until the surface view reports its dataset loaded.
        if (phf.isDataLoaded()) 
    	{
    		super.onBackPressed();
    	}
    }

    public void resetCamera(View view){
        // Restores the models, selects the front preset and then resets the camera so the preset
        // takes effect; the camera buttons below use the same set-then-reset pair.
        KiwiNative.resetModels();
    	KiwiNative.setFrontCamera();
        KiwiNative.resetCamera(true);
    	KiwiNative.addLogMessage("GLK - Scene reset", logFilePath);
    }
    
    public void resetModels(View view){
    	KiwiNative.resetModels();
    	KiwiNative.addLogMessage("GLK - Restored all datasets", logFilePath);
    }
    
    public void onCameraFrontButtonPressed(View view) {
    	KiwiNative.setFrontCamera();
        KiwiNative.resetCamera(true);
    }
    
    public void onCameraSideButtonPressed(View view) {
    	KiwiNative.setSideCamera();
    	KiwiNative.resetCamera(true);
    }

    public void onCameraTopButtonPressed(View view) {
    	KiwiNative.setTopCamera();
    	KiwiNative.resetCamera(true);
    }
    
    public void onScreenshotButtonPressed(View view) {
    	phf.mView.takeScreenshot();
    	MainActivity.toastNotification(GlActivity.this, "Screenshot added in gallery", Toast.LENGTH_SHORT);
    }
    
    public void onOrganManagerButtonPressed(View view) {
    	showOrganManager();
    }
   
    public void onHideAllButtonPressed() {
    	// Needs organsList, filled when the dialog opens; this handler is only wired up from
    	// inside that dialog. Status is read back from KiwiNative afterwards rather than set by
    	// hand.
    	for (int i = 0; i < organsList.size(); i++) {
    		KiwiNative.hideModel(organsList.get(i));
    	}
    	adapter.organsStatus = KiwiNative.getModelStatus();
        adapter.notifyDataSetChanged();
    }

    public void onShowAllButtonPressed() {
    	// Showing everything is done through resetModels, and the list then shows whatever status
    	// KiwiNative reports.
    	KiwiNative.resetModels();
    	adapter.organsStatus = KiwiNative.getModelStatus();
        adapter.notifyDataSetChanged();
    }

    public void onCloseOrganManagerButtonPressed(View view) {
    	organDialog.onBackPressed();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
       // A dialog open during a configuration change is closed and rebuilt, so its size is
       // computed again from the new display size.
       if ((organDialog != null) && organDialog.isShowing()) {
    	   organDialog.onBackPressed();
    	   showOrganManager();
       }
    }
    
    private void showOrganManager()
    {
       // Created once and reused; its layout, listeners and adapter are set again on each opening.
       if (organDialog == null) {
    	   organDialog = new Dialog(this, R.style.OrganManagerDialogTheme);
       }
       // Calling this while the dialog is showing does nothing.
       if (!organDialog.isShowing()) {
	       organDialog.setContentView(R.layout.organ_manager);
		   organDialog.setTitle("Organs manager");
		   
		   organDialog.show();
		   
		   // close button
		   Button closeButton = (Button) organDialog.findViewById(R.id.close_organ_manager_button);
		   View.OnClickListener closeListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					organDialog.onBackPressed();
				}
		   };
		   closeButton.setOnClickListener(closeListener);
		   	   	
		   // hide all button
		   Button hideAllButton = (Button) organDialog.findViewById(R.id.hide_all_button);
		   View.OnClickListener hideAllListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onHideAllButtonPressed();
				}
		   };
		   hideAllButton.setOnClickListener(hideAllListener);
		   	   	
		   // show all button
		   Button showAllButton = (Button) organDialog.findViewById(R.id.show_all_button);
		   View.OnClickListener showAllListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onShowAllButtonPressed();
				}
		   };
		   showAllButton.setOnClickListener(showAllListener);
		   
	      
		    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		    Window window = organDialog.getWindow();
		    lp.copyFrom(window.getAttributes());
		    Display display = getWindowManager().getDefaultDisplay();
		    Point size = new Point();
		    display.getSize(size);
		    int width = size.x;
		    int height = size.y;
		    // The multiply comes before the integer divide, so a 1920 by 1080 display gives a 1280
		    // by 720 dialog.
		    lp.width = 2 * width / 3;
		    lp.height = 2 * height / 3;
		    window.setAttributes(lp);	
	        
	        ArrayList<String> settings = new ArrayList<String>();
	        organsListView = (ListView) organDialog.findViewById(R.id.organ_manager);
	        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectItem(position);
				}
			};
			organsListView.setOnItemClickListener(listener);
	        
	        // Fetched again on each opening, replacing the earlier list; settings is a separate
	        // list that goes to the adapter.
	        organsList = new ArrayList<String>(Arrays.asList(KiwiNative.getOrgansList()));
	        settings.addAll(organsList);
	        
	        organsStatus = KiwiNative.getModelStatus();
	        
	        // The first opening fills one 1.0 per status entry and sends them to KiwiNative. Later
	        // openings read the current values back from KiwiNative, so the count then comes from
	        // there.
	        if (organsTransparency == null) {
	        	organsTransparency = new double[organsStatus.length];
	        	for (int i = 0; i < organsTransparency.length; i++) {
	        		organsTransparency[i] = 1.0;
	        	}
	        	KiwiNative.updateOrgansTransparency(organsTransparency);
	        } else {
	        	organsTransparency = KiwiNative.getOrgansTransparency();
	        }
	    	
			adapter = new SceneSettingsAdapter(this, android.R.layout.simple_list_item_1, settings, organsStatus, organsTransparency);
	        organsListView.setAdapter(adapter);
	        isInitialized = true;
       }
    }
    
    public void onHelpButtonPressed(View view) {
    	phf.switchHelper();
    }
    
    public void onSwitchCameraSettingsButtonPressed(View view) {  
    	if (phf.isDataLoaded())
    	{
	        View v = view.getRootView().findViewById(R.id.layout_camera_settings);
	
	        // isShown is also false when an ancestor is hidden; in that case the panel is made
	        // VISIBLE.
	        if (v.isShown())
	     	    v.setVisibility(View.GONE);
	        else
	     	    v.setVisibility(View.VISIBLE);
    	}
    }
    
    public void onSwitchSettingsButtonPressed(View view) {      
    	if (phf.isDataLoaded())
    	{    	
	        View v = view.getRootView().findViewById(R.id.layout_scene_settings);

	        if (v.isShown())
	     	    v.setVisibility(View.GONE);
	        else
	     	    v.setVisibility(View.VISIBLE);
    	}
    }
    
    private void selectItem(int position) {
    	// Flips between 0 and 1, since 1 - 0 = 1 and 1 - 1 = 0; any other stored value, such as 2,
    	// gives -1 and takes the hide branch.
    	adapter.organsStatus[position] = 1 - adapter.organsStatus[position];
        if (adapter.organsStatus[position] == 1) {
        	KiwiNative.showModel(organsList.get(position));
        }
        else {
        	KiwiNative.hideModel(organsList.get(position));
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Builds the GL view, gives it the help image and the activity, reads the dataset path from
     * the intent and starts loading it.
     */
    public static class PlaceholderFragment extends Fragment {
  
    	View glView;
    	ImageView helper;
    	KiwiGLSurfaceView mView;
    	GlActivity activity;

        @SuppressLint("CutPasteId")
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            mView = (KiwiGLSurfaceView) rootView.findViewById(R.id.glSurfaceView);
            // Same view as mView under a second field, looked up by the same id, which is what the
            // lint suppression above covers.
            glView = rootView.findViewById(R.id.glSurfaceView);
            helper = (ImageView) rootView.findViewById(R.id.help_gl_activity);
            mView.helper = helper;
            mView.activity = activity;
            GlActivity act = (GlActivity) getActivity();
        	
        	Intent intent = getActivity().getIntent();
        	// When the extra is missing, path is null and string concatenation makes the file name
        	// "null/info.txt", which fails to open and leaves the text empty.
        	String path = intent.getStringExtra("GLACTIVITY_DIRECTORY_PATH");  
        	
        	// lock orientation
        	Display display = getActivity().getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            Point size = new Point();
            display.getSize(size);
        	int lock;
        	// The lock matches the current screen. For example, a device with a landscape natural
        	// orientation at ROTATION_0 and width above height gets LANDSCAPE, and a
        	// portrait-natural phone at ROTATION_90, now wider than tall, also gets LANDSCAPE,
        	// while at ROTATION_270 it gets REVERSE_LANDSCAPE.
        	if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
        		if (size.x > size.y) {
        			if (rotation == Surface.ROTATION_0) {
        				lock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        			} else {
        				lock = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        			}
        		} else {
        			if (rotation == Surface.ROTATION_0) {
        				lock = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        			} else {
        				lock = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        			}
        		}
        	} else {
        		if (size.x > size.y) {
        			if (rotation == Surface.ROTATION_90) {
        				lock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        			} else {
        				lock = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        			}
        		} else {
        			// A display taller than wide at ROTATION_90 is treated as reverse portrait,
        			// and at ROTATION_270 as portrait.
        			if (rotation == Surface.ROTATION_90) {
        				lock = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        			} else {
        				lock = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        			}
        		}
        	}
        	
        	// show informations
        	TextView patientId = (TextView)rootView.findViewById(R.id.patient_id);
        	File fl = new File(path + "/info.txt");
    		FileInputStream fin = null;
    		String patientIdText = "";
    		try {
    			fin = new FileInputStream(fl);
    			BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
    			StringBuilder sb = new StringBuilder();
    			String line = null;
    			// readLine strips line endings, so each line gets "\n" back and the text always
    			// ends with a newline when the file has any lines.
    			while ((line = reader.readLine()) != null) {
    				sb.append(line).append("\n");
    			}
    			reader.close();
    			patientIdText = sb.toString();
    			fin.close();
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		// On a missing or unreadable file the label gets the empty string set above.
    		patientId.setText(patientIdText);  
    		
    		// set the orientation lock
    		getActivity().setRequestedOrientation(lock);
    		
    		// The dataset is loaded with the activity returned by getActivity(), while the view's
    		// activity field came from the field set in onCreate.
    		mView.loadDataset(path, act);
            return rootView;
        }
        
        public boolean isDataLoaded()
        {
        	// Reads the surface view's flag directly; the back handler and both panel toggles
        	// depend on it.
        	return mView.dataLoaded;
        }

    	public String copyAssetFileToStorage(String assetFilename)
    	{
    		// copy file in the storage if needed
    		String storageDir = getActivity().getExternalFilesDir(null).getAbsolutePath();
    		// The copy lives under the app's external files directory with the asset's own name,
    		// so repeated calls map to the same path.
    		String newFilename = storageDir + "/" + assetFilename;
    		File file = new File(newFilename);
    		// The file is copied only if it is not already in storage, so an existing copy is
    		// never refreshed. The path is returned even if the copy failed; a partial copy is
    		// removed, so the next call copies the file again.
    		if (!file.exists()) {	
    			try (InputStream in = getActivity().getAssets().open(assetFilename);
    				OutputStream out = new FileOutputStream(
    						storageDir
    						+ "/" + assetFilename)) {
    				copyFile(in, out);
    				out.flush();
    			} catch (Exception e) {
    				e.printStackTrace();
    				file.delete();
    			}
    		}       
    		
    		return newFilename;
    	}
    	
    	private void copyFile(InputStream in, OutputStream out) throws IOException {
    		byte[] buffer = new byte[1024];
    		int read;
    		// Copies in 1 KB chunks until read returns -1, and writes only the count just read, so
    		// the last short chunk adds no padding.
    		while ((read = in.read(buffer)) != -1) {
    			out.write(buffer, 0, read);
    		}
    	}
    	
    	public void switchHelper() {
    		// Forwards to the surface view, which holds the help image set in onCreateView.
    		mView.switchHelper();
    	}
    }
}
