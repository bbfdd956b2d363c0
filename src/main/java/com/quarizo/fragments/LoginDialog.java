/*
 * Adds a settings entry that logs the user in or out of the server through the native client,
 * depending on whether an API key is stored in the default shared preferences. The constructor
 * picks the login or logout layout. onBindDialogView refills the fields after a failed attempt.
 * onDialogClosed does the login or logout only when the dialog is confirmed and a network is
 * connected. A successful change writes login_apikey and login_user and swaps the layout for the
 * next opening, and SettingsFragment listens for the login_apikey write.
 */
package com.quarizo.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galvono.KiwiViewer.KiwiNative;
import com.quarizo.mobile.planning.MainActivity;
import com.quarizo.mobile.planning.R;

public class LoginDialog extends DialogPreference{

	private LinearLayout mView;
	private Context mContext;
	/**
	 * Credentials from the last failed login, put back into the fields on the next opening. They
	 * are cleared on every close and set again only after a failure.
	 */
	private String previousLogin = "";
	private String previousPass = "";
	private String logFilePath;

	public LoginDialog(Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        logFilePath = PreferenceManager.getDefaultSharedPreferences(mContext).getString("log_file_path", "");
        // The preference stores no value of its own. The login state lives in the login_apikey and
        // login_user keys.
        setPersistent(false);

        String apikey = PreferenceManager.getDefaultSharedPreferences(mContext).getString("login_apikey", "");
        if(!apikey.isEmpty()){
        	// already logged in -> logout
        	setDialogLayoutResource(R.layout.settings_logout);
        }else{
        	setDialogLayoutResource(R.layout.settings_login);
        }
    }
    
	@Override
    protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mView = (LinearLayout) view;
		EditText editTextUser = (EditText) mView.findViewById(R.id.login_user_setting);
		EditText editTextPassword = (EditText) mView.findViewById(R.id.login_password_setting);
		// Only the login layout has these fields. The logout layout yields null and is left
		// untouched.
		if (editTextUser != null) {
			editTextUser.setText(previousLogin);
			editTextPassword.setText(previousPass);
		}
    }
	
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        previousLogin = "";
        previousPass = "";
        
      //check internet connection
    	ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// Without an active, available and connected network, nothing is changed and only a toast
    	// is shown, even for logout.
    	if (conMgr.getActiveNetworkInfo() != null
    	         && conMgr.getActiveNetworkInfo().isAvailable()
    	         && conMgr.getActiveNetworkInfo().isConnected()) {

	        // A cancelled dialog does nothing, and the credentials are already cleared above.
	        if (positiveResult) {
	        	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
	        	String apikey = sharedPref.getString("login_apikey", "");
	        	
	        	if(!apikey.isEmpty()){
	        		// user is logged in -> logout	
	        		KiwiNative.userLogout();
	        		// removing the apikey and the user mail
	        		SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
					sharedPrefEdit.putString("login_apikey", "");
					sharedPrefEdit.putString("login_user", "");
					// commit writes synchronously, so the stored key is empty before the title and
					// layout are changed.
					sharedPrefEdit.commit();
					
					KiwiNative.addLogMessage("Server - User disconnected", logFilePath);
	        		MainActivity.toastNotification(mContext, "User successfully disconnected", Toast.LENGTH_SHORT);
	        		
	        		getPreferenceManager().findPreference("login_setting").setTitle("User");
	        		getPreferenceManager().findPreference("login_setting").setSummary("Log in");
	            	// The layout applies from the next time the dialog opens.
	            	setDialogLayoutResource(R.layout.settings_login);
	            	
	        	}else{
	        		// user is logged out -> login
	        		// log in procedure
					KiwiNative.initMidasClient(logFilePath);
	        		String host = sharedPref.getString("server_setting", "");
	            	KiwiNative.setHost(host);
	            	
	            	EditText editTextUser = (EditText) mView.findViewById(R.id.login_user_setting);
	            	EditText editTextPassword = (EditText) mView.findViewById(R.id.login_password_setting);
	        		String user = editTextUser.getText().toString();  
	        		String password = editTextPassword.getText().toString();  
	        		
	        		//return if log in was successful or not
	        		boolean success = KiwiNative.login(user, password);
	        		if(success){
	        			// updating the preferences with the new apikey
		        		SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
						// Writing login_apikey triggers SettingsFragment's listener, if it is
						// registered, which reloads the "Remote" fragment's data.
						sharedPrefEdit.putString("login_apikey", KiwiNative.getApikey());
						sharedPrefEdit.putString("login_user", user);							
						sharedPrefEdit.commit();
						
					    MainActivity.toastNotification(mContext, "Login successful", Toast.LENGTH_SHORT);
						KiwiNative.addLogMessage("Server - Logged in with mail " + user, logFilePath);
						
						getPreferenceManager().findPreference("login_setting").setTitle(user);
						getPreferenceManager().findPreference("login_setting").setSummary("Log out");
		            	setDialogLayoutResource(R.layout.settings_logout);
					}else{
						// Kept so that reopening the dialog shows what was typed, and the user
						// only has to correct it.
						previousLogin = user;
						previousPass = password;
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				        builder.setTitle("Login error")
				        	   .setMessage("Wrong username/password combination")
				               .setCancelable(false)
				               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				                  public void onClick(final DialogInterface dialog, final int id) {
				                                                   }
				              });
				        AlertDialog alert = builder.create();
				        alert.show();

						KiwiNative.addLogMessage("Server - Login attempt failed : wrong username/password combination", logFilePath);
					}	
					
				
	        	}
	        }
    	}
    	else {
    		MainActivity.toastNotification(mContext, "No network available. Please turn on a data connection.", Toast.LENGTH_SHORT);
    	}
    }
}
