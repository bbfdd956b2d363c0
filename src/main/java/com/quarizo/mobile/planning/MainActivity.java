package com.quarizo.mobile.planning;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvono.KiwiViewer.KiwiNative;
import com.quarizo.adapters.DrawerAdapter;
import com.quarizo.fragments.LocalFragment;
import com.quarizo.fragments.OnlineFragment;
import com.quarizo.fragments.SettingsFragment;
import com.quarizo.fragments.WelcomeFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Main activity: hosts the navigation drawer and the Home, Local, Remote,
 * Settings and About panels.
 */
public class MainActivity extends Activity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    // Fragment items
    private String[] FragmentsNames; // items names
    private Integer[] FragmentsIcons; // items icons
    private String[] FragmentsTags;
    private ArrayList<String> arrayNames;
    private ArrayList<Integer> arrayIcons;
    private String currentFragment= "Home";
    private static final String ANALYTIS_VP_PLANNING = "UA-XXXXXXXX-X";

    // Search edittext
    private EditText editSearch;
    private MenuItem search;

    private Menu menu;

    private String logFilePath;

    // toggled on each window focus change
    private boolean isBackground = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // google analytics
        Tracker t = getTracker(
                TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName(getString(R.string.app_name));
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        setContentView(R.layout.activity_main);

        // set appname in title bar
        setTitle(getString(R.string.app_name));

        // force resources (text) into a given language
        Locale locale = new Locale(Locale.ENGLISH.getLanguage());
        // Resources are switched to English after setContentView, so the layout inflates with the
        // device locale. Only strings read afterwards, such as the drawer names below, come out in
        // English.
        Configuration config = getResources().getConfiguration();
        config.locale = locale;
        getResources().updateConfiguration(config,
                getResources().getDisplayMetrics());

        // check default preferences values from settings.xml and initialize logFile
        defaultPreferences();

        // remove temporary folders of previous startups; a recreated activity keeps the download
        // in progress
        if (savedInstanceState == null)
            removeTmpFolders();

        // Panel info
        int nElement=5;
        // Five parallel arrays: index i is drawer position i. Each tag must equal the tag used
        // when adding the fragment below, because showFragment and the drawer listener look
        // fragments up by these strings.
        FragmentsNames = new String[nElement];
        FragmentsIcons = new Integer[nElement];
        FragmentsTags = new String[nElement];

        FragmentsNames[0] = getString(R.string.action_home);
        FragmentsIcons[0] = R.drawable.ic_action_dock;
        FragmentsTags[0] = "Home";

        FragmentsNames[1] = getString(R.string.action_local);
        FragmentsIcons[1] = R.drawable.ic_action_storage;
        FragmentsTags[1] = "Local";

        FragmentsNames[2] = getString(R.string.action_cloud);
        FragmentsIcons[2] = R.drawable.ic_action_cloud;
        FragmentsTags[2] = "Remote";

        FragmentsNames[3] = getString(R.string.action_settings);
        FragmentsIcons[3] = R.drawable.ic_action_settings;
        FragmentsTags[3] = "Settings";

        FragmentsNames[4] = getString(R.string.action_about);
        FragmentsIcons[4] = R.drawable.ic_action_about;
        FragmentsTags[4] = "About";

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Set the adapter for the list view

        // Convert to array arraylist
        arrayNames = new ArrayList<String>(Arrays.asList(FragmentsNames));
        arrayIcons = new ArrayList<Integer>(Arrays.asList(FragmentsIcons));

        // set item adapter
        DrawerAdapter adapter = new DrawerAdapter(this, R.layout.list_drawer, arrayNames, arrayIcons);
        mDrawerList.setAdapter(adapter);

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }


            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Fragments are added only on first creation. On recreation the FragmentManager restores
        // them under the same tags, so adding them again would create duplicates. showFragment
        // calls getView() on all five tags, so every one of them must exist.
        if (savedInstanceState == null) {

            // Prepare Fragments
            getFragmentManager().beginTransaction().add(R.id.content_frame, new SettingsFragment(),
                    "Settings").commit();
            getFragmentManager().beginTransaction().add(R.id.content_frame, new LocalFragment(),
                    "Local").commit();
            getFragmentManager().beginTransaction().add(R.id.content_frame, new OnlineFragment(),
                    "Remote").commit();
            getFragmentManager().beginTransaction().add(R.id.content_frame, new WelcomeFragment(),
                    "Home").commit();

            // set in welcome fragment options to print on screen app details
            WelcomeFragment aboutFragment = new WelcomeFragment();
            aboutFragment.enableAboutContent(true);
            getFragmentManager().beginTransaction().add(R.id.content_frame, aboutFragment,
                    "About").commit();
        }
    }

    /**
     * Function which removes temporary folders from previous startups.
     * A folder is defined temporary when its name end with ".tmp"
     */
    public void removeTmpFolders (){

        String localData;

        // Set download folder content
        localData = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+"/QuariZo/";
        File downloadDirectory = new File(localData);

        if (downloadDirectory.exists() == false) {
            // the folder does not exist: create it
            downloadDirectory.mkdirs();

        } else {

            ArrayList<String> localFolders;
            // the folder exists: fill downloadedFolders (none when it can't be listed)
            localFolders = FileManager.listNames(downloadDirectory);

            for (int i=0; i<localFolders.size(); i++){
                // Any entry whose name ends in ".tmp" is deleted recursively, whether it is a file
                // or a folder.
                if (localFolders.get(i).endsWith(".tmp"))
                    FileManager.deleteRecursive(new File(localData+localFolders.get(i)));
            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Flips on every call and ignores hasFocus, so the value only tracks focus while calls
        // keep alternating. It starts as true.
        isBackground = !isBackground;
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    // The list item click listener
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // position indexes the parallel arrays, so the adapter must list items in the same
            // order as FragmentsTags.
            showFragment(FragmentsTags[position]);

            // reaload fragment in case of loading
            if (FragmentsTags[position].matches("Local")){
                Fragment frg;
                frg = getFragmentManager().findFragmentByTag("Local");
                // Detach and attach, each in a transaction of its own carried out before the next,
                // destroy and recreate the fragment's view. This makes Local rebuild its content
                // every time it is picked from the drawer.
                getFragmentManager().beginTransaction().detach(frg).commit();
                getFragmentManager().executePendingTransactions();
                getFragmentManager().beginTransaction().attach(frg).commit();
                getFragmentManager().executePendingTransactions();
            }
            mDrawerList.setItemChecked(position, true);
            // The title uses the display name, not the tag.
            setTitle(FragmentsNames[position]);
            mDrawerLayout.closeDrawer(mDrawerList);

        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onStart() {
        super.onStart();

        // clear the search text and collapse the search action
        if (editSearch!=null){
            editSearch.setText("");
            search.collapseActionView();
        }

        // Reapplies panel visibility every time the activity returns to the foreground.
        // currentFragment starts as "Home".
        showFragment(currentFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // invalidateOptionsMenu runs this method again, so menu, search and editSearch are
        // replaced with the new menu's items each time.
        this.menu= menu;
        MenuItem refresh;
        refresh = menu.findItem(R.id.action_refresh);
        search = menu.findItem(R.id.action_search);

        // Refresh is shown only on Remote. Search is shown on Remote and Local and hidden on every
        // other panel.
        if (currentFragment == "Remote"){
            refresh.setVisible(true);
            search.setVisible(true);
        }
        else if (currentFragment == "Local"){
            refresh.setVisible(false);
            search.setVisible(true);
        }
        else{
            refresh.setVisible(false);
            search.setVisible(false);
        }

        editSearch = (EditText)menu.findItem(R.id.action_search).getActionView().findViewById(R.id.text_search);


        editSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // filter the visible panel with the typed text

                String text = editSearch.getText().toString().toLowerCase(Locale.getDefault());
                if (currentFragment=="Local"){
                    LocalFragment lf;
                    lf = (LocalFragment) getFragmentManager().findFragmentByTag("Local");
                    lf.filter(text);
                }
                if (currentFragment=="Remote"){
                    OnlineFragment of;
                    of = (OnlineFragment) getFragmentManager().findFragmentByTag("Remote");
                    if (of != null) of.filter(text);
                }
            }
        });


        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {

                        // wipe the text field and lose focus
                        editSearch.setText("");
                        editSearch.clearFocus();

                        // hide keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);

                        // Returning true lets the collapse go ahead.
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {

                        // request focus and show the keyboard once the view is ready
                        editSearch.post(new Runnable() {

                            @Override
                            public void run() {
                                editSearch.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });

                        return true;
                    }
                });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {

        // get information of the online fragment
        OnlineFragment online;
        online = (OnlineFragment) getFragmentManager().findFragmentByTag("Remote");

        // On Remote, back walks up within the online panel and only returns to Home once the panel
        // is at its root.
        if (currentFragment == "Remote"){
            if (online.isRootPosition()){
                showFragment("Home");
                changeActivityTitle("Home");
            }
            else
                online.onBackToRoot();
        }

        // if the Home is not visualized, show it!
        else if (currentFragment != "Home"){
            showFragment("Home");
            changeActivityTitle("Home");
        }
        // In all other cases if the drawer is active close it!
        else if (mDrawerLayout.isDrawerOpen(mDrawerList)){
            mDrawerLayout.closeDrawer(mDrawerList);
        }
        // if you are surfing Home screen / home page with no drawer
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        OnlineFragment online;

        // Activate the navigation drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_refresh:
                online = (OnlineFragment) getFragmentManager().findFragmentByTag("Remote");
                // After break, the item still goes to super.onOptionsItemSelected.
                online.reloadData();
                break;
            case android.R.id.home:

                OnlineFragment frag;
                frag = (OnlineFragment) getFragmentManager().findFragmentByTag("Remote");
                // A false return leaves the online panel and shows Home.
                if (frag.onBackButtonPressed() == false){
                    showFragment("Home");
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Initialize application default values
     * Write Kiwi default preferences (logFilePath and debugMode) and
     * Setup logFile
     */
    public void defaultPreferences(){

        // inititalize the default values from xml file to the first activated activity
        PreferenceManager.setDefaultValues(MainActivity.this, R.xml.preferences, false);

        // log file inside the app's private files directory
        logFilePath = getFilesDir().getPath() + "/logFile.log";

        // keep logfile name
        PreferenceManager.getDefaultSharedPreferences(this).edit().
                putString("log_file_path", logFilePath).commit();

        KiwiNative.setLogFilePath(logFilePath);

        // sync debug mode with preferences
        // keep debugmode setting
        boolean debugMode = PreferenceManager.getDefaultSharedPreferences(this).
                getBoolean("debug_mode_setting", false);

        KiwiNative.setDebugMode(debugMode);

        KiwiNative.addLogMessage("SYSTEM - Launching App", logFilePath);

        // The handler captures the current default handler when it is constructed. It must
        // therefore be created before setDefaultUncaughtExceptionHandler, or it would capture
        // itself. initLogs must also run before installation so a crash always has a log path.
        UncaughtException handler = new UncaughtException();

        handler.initLogs(logFilePath);

        Thread.setDefaultUncaughtExceptionHandler(handler);

    }

    /**
     * Set indicator in the actionbar which indicates to enable or disable the drawer menu
     * @param enable if it is set:
     *        enable:  t enable an indicator in the action bar
     *        disable: to disable the indicator, which will instead show the up arrow in actionbar
     */
    public void enableDrawerIcon(boolean enable)
    {
        // set the application icon enabled or disabled
        mDrawerToggle.setDrawerIndicatorEnabled(enable);
    }


    /**
     * Shows notification toast with specific string and string length time
     */
    public static void toastNotification (Context context, String message, int duration){
        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }

    /**
     * Set the fragments for accessing local or online data
     * @param panel  to switch between local and online panels
     */
    public void showFragment (String panel){

        Fragment frg;
        OnlineFragment online;
        MenuItem item;
        item=null;

        if (panel=="Remote"){
            online = (OnlineFragment) getFragmentManager().findFragmentByTag("Remote");

            // initialize the online panel on first access
            if (online.isInitialized() == false)
                online.initOnline();

            // The drawer icon is shown only at the online root. Deeper levels show the up arrow
            // instead.
            enableDrawerIcon (online.isRootPosition());

            if (menu!=null){
                item = menu.findItem(R.id.action_refresh);
                item.setVisible(true);
                // Rebuilding the menu runs onCreateOptionsMenu, which sets refresh and search
                // visibility from currentFragment.
                invalidateOptionsMenu();
            }
        }
        else {
            enableDrawerIcon (true);


            if (menu!=null) {
                item = menu.findItem(R.id.action_refresh);
                item.setVisible(false);
                invalidateOptionsMenu();
            }
        }

        frg = getFragmentManager().findFragmentByTag("Local");
        frg.getView().setVisibility(View.GONE);

        frg = getFragmentManager().findFragmentByTag("Home");
        frg.getView().setVisibility(View.GONE);

        frg = getFragmentManager().findFragmentByTag("About");
        frg.getView().setVisibility(View.GONE);

        frg = getFragmentManager().findFragmentByTag("Remote");
        frg.getView().setVisibility(View.GONE);

        frg = getFragmentManager().findFragmentByTag("Settings");
        frg.getView().setVisibility(View.GONE);

        frg = getFragmentManager().findFragmentByTag(panel);
        frg.getView().setVisibility(View.VISIBLE);
        currentFragment = panel;

    }


    /**
     * get the search edittext in the actionbar
     * @return the editText for search data in actionbar
     */
    public EditText getEditTextSearch (){return editSearch;}

    /**
     * return searchAction
     * @return searchAction
     */
    public MenuItem getSearchAction () {return search;}

    /**
     * Function which visualizes a custom title string in the actionBar
     * @param title   application title which is shown in the center of the actionBar
     */
    public void changeActivityTitle(String title)
    {
        setTitle(title);
    }

    /**
     * if Local files are changed, update the drawer menu
     */
    public void onLocalChange (){
        // A new adapter over the same name and icon lists forces the drawer list to redraw.
        DrawerAdapter adapter = new DrawerAdapter(this, R.layout.list_drawer, arrayNames, arrayIcons);
        mDrawerList.setAdapter(adapter);
    }

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     *
     * A single tracker is usually enough for most purposes. In case you do need multiple trackers,
     * storing them all in Application object helps ensure that they are created only once per
     * application instance.
     */
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized and lazy: at most one tracker per enum key for each activity instance, created
     * on first request and reused afterwards.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(ANALYTIS_VP_PLANNING);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }


}
