/*
 * Builds the settings screen from R.xml.preferences and reacts to changes in shared preferences.
 * The log-viewing and log-clearing entries are kept in fields so they can be removed from the
 * screen and added back when debug mode is toggled. The listener runs only between onResume and
 * onPause, so changes made while the fragment is paused are not handled. Changes to the login key
 * or the server tell the "Remote" fragment to reload. The log dialog shows the start of the file
 * at logFilePath.
 */
package com.quarizo.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.galvono.KiwiViewer.KiwiNative;
import com.quarizo.mobile.planning.MainActivity;
import com.quarizo.mobile.planning.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Kept after removal from the screen, because removePreference makes findPreference stop
	 * returning it.
	 */
	Preference clearLogPref;
	Preference showLogPref;
	Dialog dialogLogs = null;
	String logFilePath;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			logFilePath = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("log_file_path","");
		    addPreferencesFromResource(R.xml.preferences);
		    showLogPref = findPreference("show_log");
		    clearLogPref = findPreference("clear_logs");
		    
		    Preference button = getPreferenceManager().findPreference("show_log");
			if (button != null) {
				button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference arg0) {
						showLogDialog();
						return true;
					}
				});
			}
		    Preference buttonClear = getPreferenceManager().findPreference("clear_logs");
			if (buttonClear != null) {
				buttonClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference arg0) {
						clearLogs();
						return true;
					}
				});
			}
			
			// Sets the initial visibility of the log entries, since the listener only handles
			// later toggles.
			boolean debugMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("debug_mode_setting", false);
			if(debugMode){
				PreferenceScreen preferenceScreen = getPreferenceScreen();
		    	preferenceScreen.addPreference(clearLogPref);
		    	preferenceScreen.addPreference(showLogPref);
			}else{
				PreferenceScreen preferenceScreen = getPreferenceScreen();
		    	preferenceScreen.removePreference(clearLogPref);
		    	preferenceScreen.removePreference(showLogPref);
			}
			
			
//			Setting Preference for the log in/out
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String apikey = sharedPref.getString("login_apikey", "");
        	// A stored key means a user is logged in, so the entry shows that user and offers
        	// logout. Otherwise the XML defaults stand.
        	if(!apikey.isEmpty()){
        		Preference loginDialog = findPreference("login_setting");
        		loginDialog.setSummary("Log out");	
        		loginDialog.setTitle(sharedPref.getString("login_user", ""));
        	}
        	
			// The summary shows the readable entry for the selected server, not its stored value.
			findPreference("server_setting").setSummary(((ListPreference) findPreference("server_setting")).getEntry());

			 // Fills server_name_setting the first time, so it is never empty once this screen has
			 // been opened.
			 if (sharedPref.getString("server_name_setting", "").isEmpty()) {
				 sharedPref.edit().putString("server_name_setting", ((ListPreference) findPreference("server_setting")).getEntry().toString()).commit();
			 }
	}


	
	@Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Loading the data again
        if(key.equals("login_apikey")){
			OnlineFragment online = (OnlineFragment) getFragmentManager().findFragmentByTag("Remote");
        	online.reloadData();
        }
        
        if(key.equals("server_setting")){
			 ListPreference pref = (ListPreference) findPreference(key);
			 findPreference(key).setSummary(pref.getEntry());
			 // Keeps the readable server name in step with the chosen value.
			 sharedPreferences.edit().putString("server_name_setting", (String) ((ListPreference) findPreference(key)).getEntry()).commit();
			 //check internet connection
        	ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        	// The "Remote" fragment is told to switch servers only when a network is connected.
        	// The change is logged either way.
        	if (conMgr.getActiveNetworkInfo() != null
       	         && conMgr.getActiveNetworkInfo().isAvailable()
       	         && conMgr.getActiveNetworkInfo().isConnected()) {
       		OnlineFragment of = (OnlineFragment) getActivity().getFragmentManager().findFragmentByTag("Remote");
       		of.onServerChange();
       	}

        	KiwiNative.addLogMessage("Server - current server changed", logFilePath);
		}
		
		if(key.equals("debug_mode_setting")){
			CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
			if(pref.isChecked()){
				// Debug mode is turned on before its message is logged, and turned off only after
				// the deactivation message. Both messages are therefore written while debug mode
				// is on.
				KiwiNative.setDebugMode(pref.isChecked());
				KiwiNative.addLogMessage("SYSTEM - Debug mode is activated", logFilePath);
				PreferenceScreen preferenceScreen = getPreferenceScreen();
		    	preferenceScreen.addPreference(showLogPref);
		    	preferenceScreen.addPreference(clearLogPref);
			} else {
				KiwiNative.addLogMessage("SYSTEM - Debug mode is deactivated", logFilePath);
				KiwiNative.setDebugMode(pref.isChecked());
				PreferenceScreen preferenceScreen = getPreferenceScreen();
		    	preferenceScreen.removePreference(showLogPref);
		    	preferenceScreen.removePreference(clearLogPref);
			}
		}
	}

    private void clearLogs(){
    	// The toast is shown before the native clear runs and does not depend on its outcome.
    	MainActivity.toastNotification(getActivity(), "Logs successfully cleared.", Toast.LENGTH_SHORT);
    	KiwiNative.clearLogMessages(logFilePath);
    }

    
    // Show the debug mode logs
    private void showLogDialog(){
 	   // One dialog is created and reused. A second tap while it is showing does nothing.
 	   if(dialogLogs==null){
 		   dialogLogs = new Dialog(SettingsFragment.this.getActivity()) ;
 	   }
 	   if(!dialogLogs.isShowing()){
 		   dialogLogs.setContentView(R.layout.settings_debug_dialog) ;
 	   
 		   dialogLogs.setTitle("Logs");
 		   TextView debugText = (TextView) dialogLogs.findViewById(R.id.debug_text);
 		   int numberLines = 100;
 		   String [] lines = getLogContent().split("\\r?\\n");
 		   String fileContent = "";
 		   for(int i = 0; i < lines.length && i<=numberLines; i++){
 			   fileContent += lines[i]+"\n";
 		   }
 		   debugText.setMovementMethod(new ScrollingMovementMethod());
 		   debugText.setText(fileContent);

 		   dialogLogs.show() ;
 		   WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
 		   Window window = dialogLogs.getWindow();
 		   lp.copyFrom(window.getAttributes());
 		   lp.width = WindowManager.LayoutParams.MATCH_PARENT;
 		   lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
 		   // The window attributes are set after show, widening the dialog to the screen width.
 		   window.setAttributes(lp);
 	   }
    }
    
    /**
     * Reads the whole log file. A missing or unreadable file gives "", which the dialog shows as
     * one empty line.
     */
    private String getLogContent(){
    	String ret = "";

		FileInputStream fin;
        File fl = new File(logFilePath);
        try {
        	fin = new FileInputStream(fl);
        	BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
        	StringBuilder sb = new StringBuilder();
        	String line = null;
        	while ((line = reader.readLine()) != null) {
        		sb.append(line).append("\n");
        	}
        	reader.close();
        	ret = sb.toString();
        	fin.close();
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }   
    	return ret;
    }
}
