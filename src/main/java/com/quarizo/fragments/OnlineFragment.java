/*
 * Shows a remote server's hierarchy as a list and downloads a chosen item's files into a local
 * folder, which it then opens in GlActivity. Navigation runs through listCommunities for the top
 * level and listDisplay for a folder id; each asks the native client for a listing, reads its
 * getters straight after, and builds displayedFolders with folder names first and item names
 * after, before a new OnlineAdapter is set. listedId acts as a stack of entered folder ids that
 * back navigation and reloadData read. filter rebuilds the visible lists from the *BackUp
 * snapshots. downloadFile queues each file with the system DownloadManager into a ".tmp" folder,
 * and a BroadcastReceiver counts completions, has the native client verify them, and then renames
 * the folder.
 */
package com.quarizo.fragments;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.galvono.KiwiViewer.KiwiNative;
import com.quarizo.adapters.OnlineAdapter;
import com.quarizo.mobile.planning.FileManager;
import com.quarizo.mobile.planning.GlActivity;
import com.quarizo.mobile.planning.MainActivity;
import com.quarizo.mobile.planning.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Displays the list fragment which interacts with the Midas server
 */
@SuppressWarnings("unchecked")
public class OnlineFragment extends ListFragment
{
    /**
     * Parallel lists of top-level entries, where index i of the names matches index i of the ids;
     * listDisplay empties them once a folder is entered, and onListItemClick relies on that
     * emptiness to tell a community click from a folder click.
     */
    ArrayList<String>                 communityNames;
    ArrayList<String>                 communityIds;
    /**
     * Parallel lists of the current folder's sub-folders, with entries named exactly Public or
     * Private removed; they come first in displayedFolders, so a list position below
     * folderNames.size() is a folder.
     */
    ArrayList<String>                 folderNames;
    ArrayList<String>                 folderIds;
    /**
     * Item names of the current folder, index-parallel to descriptionIds, descriptionBitstreams,
     * descriptionSizes, downloadSizes and screenshots; a null value makes onListItemClick treat
     * every click as a folder or community click.
     */
    ArrayList<String>                 itemNames;
    /**
     * Filled per listing, but downloadFile overwrites it with the checksums of the files being
     * downloaded, with the scene description checksum appended last.
     */
    ArrayList<String>                 itemChecksums;
    /**
     * An item's index in these lists is its list position minus folderNames.size(); the
     * description id also names the local download folder through FileManager.getFullName.
     */
    ArrayList<String>                 descriptionIds;
    ArrayList<String>                 descriptionBitstreams;
    /**
     * Ids from DownloadManager.enqueue, narrowed to int, kept so that Cancel or a failed file can
     * remove every queued request.
     */
    ArrayList<Integer>                downloadManagerIds;
    /**
     * File names for the item being downloaded, with "sceneDescription.xml" appended as the last
     * entry so it lines up with the last URL, byte count and checksum.
     */
    ArrayList<String>                 itemNamesToDownload;
    ArrayList<String>                 itemNamesToDownloadBackUp;
    /**
     * Snapshots of the last full listing that filter reads; they are assigned the very list
     * objects built in listCommunities and listDisplay, and filter keeps them whole by giving the
     * view fields new lists instead of changing the shared ones.
     */
    ArrayList<String>                 communityNamesBackUp;
    ArrayList<String>                 communityIdsBackUp;
    ArrayList<String>                 folderNamesBackUp;
    ArrayList<String>                 folderIdsBackUp;
    ArrayList<String>                 itemNamesBackUp;
    ArrayList<String>                 descriptionIdsBackUp;
    ArrayList<String>                 descriptionBitstreamsBackUp;
    ArrayList<String>                 itemChecksumsBackUp;
    /**
     * Per item, either an empty string when there is no screenshot or, after listDisplay, the
     * local cache path of the downloaded jpg that the adapter shows.
     */
    ArrayList<String>                 screenshots;
    ArrayList<String>                 screenshotsBackUp;
    ArrayList<String>                 displayedFoldersBackUp;
    /**
     * Per item download size as text; downloadFile parses it with Integer.parseInt for the
     * free-space check.
     */
    ArrayList<String>                 downloadSizes;
    ArrayList<String>                 downloadSizesBackUp;
    /**
     * Per item flag, true when the item's final (non-.tmp) folder exists under localData;
     * checkDownloadedFiles rebuilds it in item order.
     */
    ArrayList<Boolean>                alreadyDownloaded;

    OnlineAdapter                     adapter;
    ProgressDialog                    dialog;
    /**
     * True while the top-level list is shown; reloadData chooses between listCommunities and
     * listDisplay by it, and listDisplay clears it before its request.
     */
    boolean                           isPositionRoot = true;
    /**
     * host is the server address from the "server_setting" preference; hostname goes into the
     * screenshot cache path and, through FileManager.getFullName, into local folder names.
     */
    String                            host;
    String                            hostname;
    Thread                            t;
    /**
     * Base folder for downloaded items; wasDownloaded builds the same path on its own, so both
     * must agree for the downloaded flags to be right.
     */
    public String                     localData = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/QuariZo/";
    /**
     * Byte size of each item's scene description file, index-parallel to descriptionIds; filter
     * rebuilds it as a new array that holds only the matching items.
     */
    int[]                             descriptionSizes;
    int[]                             descriptionSizesBackUp;
    /**
     * The names the adapter shows: community names at the top level, otherwise folder names
     * followed by item names; at the top level it is the same list object as communityNames.
     */
    ArrayList<String>                 displayedFolders        = new ArrayList<>();
    Handler                           handler                 = new Handler();
    /**
     * Set by a successful download so onStart rebuilds the adapter with the updated
     * alreadyDownloaded flags.
     */
    boolean                           hasChanged              = false;
    /**
     * Written by the Cancel button and read by the completion receiver, hence volatile;
     * downloadFile resets it at the start of each attempt.
     */
    volatile boolean                  isDownloadCanceled      = false;
    /**
     * Set by the receiver when a finished request is not successful; from then on no more bytes
     * are counted and the download is finished off at once.
     */
    boolean                           downloadFailed;
    int[]                             downloadStatus;
    /**
     * Expected byte count of each file being downloaded, with the scene description last;
     * downloadFile sums it into actualSize.
     */
    int[]                             itemBytes;
    int[]                             itemBytesBackUp;
    boolean                           downloadFile            = false;
    /**
     * Result of the latest native listing call, which may be listCommunities,
     * listFoldersWithPossibleDownloads or listDownloads; isInitialized reports it.
     */
    boolean                           didList                 = false;
    /**
     * Stack of entered folder ids whose last entry is the folder currently shown; back navigation
     * pops it, and the top-level paths clear it.
     */
    public ArrayList<String>          listedId                = new ArrayList<String>();
    String                            apikey;
    String                            email;
    AtomicInteger                     downloadedSize          = new AtomicInteger(0);
    AtomicInteger                     toDownloadFileCount     = new AtomicInteger(0);
    int                               sizeFromPreviousDownload;
    /**
     * Total expected bytes of the current download, the denominator of the progress percentage.
     */
    int                               actualSize;
    /**
     * Log file path read from preferences and passed to every native log and client-initialisation
     * call.
     */
    String                            logFilePath;
    /**
     * The completion receiver that is currently registered, kept so Cancel can unregister it; null
     * once Cancel has removed it.
     */
    BroadcastReceiver                 onComplete              = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to an empty string when unset; initOnline hands this value to initMidasClient.
        logFilePath = sharedPref.getString("log_file_path", "");
    }

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Ensure fragment is not destroyed on rotation
        setRetainInstance(true);
    }

    /**
     * Refreshes the list adapter when the fragment starts
     */
    @Override
    public void onStart()
    {
        // hasChanged is set only by a successful download; after that, returning to this fragment
        // rebuilds the adapter so the item list shows the new downloaded state.
        super.onStart();

        // Only recreate adapter if changes were made
        if(hasChanged)
        {
            adapter = new OnlineAdapter(getActivity(), R.layout.list_images, displayedFolders, downloadSizes, screenshots, alreadyDownloaded);
            setListAdapter(adapter);
        }
    }

    /**
     * Handles interaction when the user selects an item of the list
     * @param l Corresponds to ListView in the fragment layout
     * @param v View clicked in the list
     * @param position Position of the item in the list
     * @param id Row id of the item
     */
    @Override
    public void onListItemClick(final ListView l, View v, int position, long id)
    {
        String idSelected;
        // Every server action first checks the active network; with no active network info, or one
        // that is not available and connected, only a toast is shown.
        ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if(conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected())
        {
            // Leads to file download option if click not on folder
            if(itemNames != null && (folderNames == null || position >= folderNames.size()))
            {
                if(!downloadFile)
                {
                    downloadFile = true;
                    downloadFile(position);
                    downloadFile = false;
                }
            }

            // Leads to lower navigation level
            else
            {
                // Retrieve selected community/folder identifier
                if(communityIds.size() != 0)
                {
                    // communityIds is non-empty only at the top level because listDisplay clears
                    // it, so the position indexes the community list there and folderIds below.
                    idSelected = communityIds.get(position);
                }
                else
                {
                    idSelected = folderIds.get(position);
                }

                // Lists sub-folders if no request from directory was done previously
                if(!listedId.contains(idSelected))
                {
                    // The listing runs in a Runnable posted on this thread's Handler one second
                    // later, so the progress dialog can appear before the native call occupies the
                    // thread; the dialog is dismissed once the listing returns.
                    final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "Requesting info from server...");
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() 
                    {
                        @Override
                        public void run()
                        {
                            // The one-argument listDisplay pushes idSelected onto listedId when
                            // the listing succeeds.
                            listDisplay(idSelected);
                            ((MainActivity)getActivity()).getSearchAction().collapseActionView();
                            dialog.dismiss();
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            }
        }
        else
        {
            // No network available or connection issue was found
            MainActivity.toastNotification(getActivity(), "No network available. Please turn on data connection.", Toast.LENGTH_LONG);
        }
    }

    /**
     * Initializes the fragment with server configuration parameters
     */
    public void initOnline()
    {
        // Same delayed-Runnable pattern as item clicks: the dialog is shown first and the
        // preference reads and server listing run one second later.
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "Loading...");
        final Handler handler = new Handler();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // All four preferences default to an empty string; the login step below is skipped
                // unless both the email and the API key are non-empty.
                host = sharedPref.getString("server_setting", "");
                hostname = sharedPref.getString("server_name_setting", "");
                apikey = sharedPref.getString("login_apikey", "");
                email = sharedPref.getString("login_user", "");

                // The client is initialised and pointed at the host before any listing, since
                // listCommunities below uses it.
                KiwiNative.initMidasClient(logFilePath);
                KiwiNative.setHost(host);

                // Checks if user was logged in when the application was closed last time
                if(!(email.isEmpty() || apikey.isEmpty()))
                {
                    KiwiNative.setApikey(apikey);
                    KiwiNative.setEmail(email);

                    // A false result is not reported to the user; the top-level listing goes ahead
                    // either way.
                    if(KiwiNative.renewToken())
                    {
                        KiwiNative.addLogMessage("Server - User logged in from previous configuration", logFilePath);
                    }
                }

                displayedFolders = new ArrayList<String>();
                listCommunities();
                // The top-level adapter gets only names through a plain list layout, without
                // sizes, screenshots or downloaded flags.
                adapter = new OnlineAdapter(getActivity(), android.R.layout.simple_list_item_1, displayedFolders);
                setListAdapter(adapter);

                dialog.dismiss();
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Indicates if the fragment has retrieved data from a server request
     * @return True if data was requested from the server
     */
    public boolean isInitialized()
    {
        // Reflects the most recent listing call, so a later failed listDisplay or listDownloads
        // turns it false as well.
        return didList;
    }
    
    /**
     * Handles back navigation for the fragment
     * @return True if the event was handled
     */
    public boolean onBackButtonPressed()
    {
        boolean wasHandled = true;
        ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if(conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected())
        {
            // With more than one id, the current folder is popped and its parent is listed with
            // addList false so it is not pushed again; for example [a, b, c] becomes [a, b] and b
            // is shown.
            if(listedId.size() > 1)
            {
                // Remove previously displayed collection if they exist
                listedId.remove(listedId.size()-1);
                wasHandled = listDisplay(listedId.get(listedId.size()-1), false);
            }
            else
            {
                // With one id or none the user returns to the top level; itemNames is then set to
                // null so later clicks are handled as community clicks.
                listedId.clear();
                wasHandled = listCommunities();
                adapter = new OnlineAdapter(getActivity(), R.layout.list_images, displayedFolders);
                setListAdapter(adapter);

                itemNames = null;
            }
        }

        else
        {
            // Offline, the navigation state is reset and an empty list is shown, and the method
            // still reports the event as handled.
            listedId.clear();
            itemNames = null;
            folderNames = null;
            displayedFolders.clear();

            isPositionRoot = true;
            ((MainActivity)getActivity()).enableDrawerIcon(true);
            
            adapter = new OnlineAdapter(getActivity(), R.layout.list_images, displayedFolders);
            setListAdapter(adapter);
            
            MainActivity.toastNotification(getActivity(), "No network available. Please turn on a data connection.", Toast.LENGTH_SHORT);
        }
        
        return wasHandled;
    }

    /**
     * Deletes current search request and lists root directories from server
     * @return True if request succeeded
     */
    public boolean onBackToRoot()
    {
        boolean isHandled = true;
        listedId.clear();
        // The initial true is overwritten, so the result is exactly whether the top-level listing
        // succeeded.
        isHandled = listCommunities();
        adapter = new OnlineAdapter(getActivity(), R.layout.list_images, displayedFolders);
        setListAdapter(adapter);

        itemNames = null;

        return isHandled;
    }

    /**
     * Is called when a different server is accessed.
     */
    public void onServerChange()
    {   
        // Drops the old server's lists and history before initOnline re-reads the server
        // preferences and lists the new server.
        removeArrays();

        initOnline();
    }

    /**
     * Is called when files are deleted. Reloads file availability data.
     */
    public void onFilesDelete()
    {
        // Flags are recomputed from disk; the adapter is rebuilt only if a folder listing with
        // sizes, screenshots and flags is in place, which excludes the top level where those lists
        // were never set.
        checkDownloadedFiles();
        if(adapter != null && displayedFolders != null && downloadSizes != null && screenshots != null && alreadyDownloaded != null)
        {
            adapter = new OnlineAdapter(getActivity(), R.layout.list_images, displayedFolders, downloadSizes, screenshots, alreadyDownloaded);
            setListAdapter(adapter);
        }
    }

    /**
     * Accesses and lists top-level directories from the server
     * @return True if request succeeded
     */
    public boolean listCommunities()
    {
        // Stays false when offline or when the server request fails; callers set the adapter
        // themselves after this returns.
        boolean isHandled = false;

        ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if(conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected())
        {
            isPositionRoot = true;
            ((MainActivity)getActivity()).enableDrawerIcon(true);

            // The native call holds its result internally, and the getters below return it, so
            // they must be read right after this call.
            didList = KiwiNative.listCommunities();

            if(didList)
            {
                communityNames = new ArrayList<String>(Arrays.asList(KiwiNative.getFolderNames()));
                communityIds = new ArrayList<String>(Arrays.asList(KiwiNative.getFolderIds()));

                // Populate backup fields
                communityNamesBackUp = communityNames;
                // The backup fields hold the same list objects as the view fields, not copies.
                communityIdsBackUp = communityIds;
                // displayedFolders becomes the communityNames object itself, so changes to one
                // show in the other.
                displayedFolders = communityNames;
                isHandled = true;
            }
            else
            {
                MainActivity.toastNotification(getActivity(), "Couldn't reach server. Please try again later.", Toast.LENGTH_LONG);
                KiwiNative.addLogMessage("Server - Couldn't access server with address ", logFilePath);
            }
        }
        else
        {
            MainActivity.toastNotification(getActivity(), "No network available. Please turn on a data connection.", Toast.LENGTH_LONG);
        }
        
        return isHandled;
    }

    /**
     * Accesses and lists sub-directories from the server
     * @param idSelected Id of the directory to list
     * @param addList True to add the id to the navigation history
     * @return True if request succeeded
     */
    public boolean listDisplay(String idSelected, boolean addList)
    {
        boolean isHandled = false;

        // The view is marked non-top-level and the drawer icon is disabled before the request,
        // whatever its outcome.
        isPositionRoot = false;
        ((MainActivity)getActivity()).enableDrawerIcon(false);

        didList = KiwiNative.listFoldersWithPossibleDownloads(idSelected);
        
        ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if(conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected())
        {
            if(didList)
            {
                // Because the backups are the same objects, the community backups are emptied too,
                // and filter treats an empty community backup as meaning the view is below the top
                // level.
                communityIds.clear();
                communityNames.clear();
                communityIdsBackUp.clear();
                communityNamesBackUp.clear();

                // Create folder lists
                folderNames = new ArrayList<String>(Arrays.asList(KiwiNative.getFolderNames()));
                folderIds = new ArrayList<String>(Arrays.asList(KiwiNative.getFolderIds()));

                // Ignore Public and Private folders
                for(int i=0; i<folderNames.size(); i++)
                {
                    // String.matches tests the whole name as a pattern, so only folders named
                    // exactly Public or Private are dropped; a name such as "Public data" stays.
                    if(folderNames.get(i).matches("Public") || folderNames.get(i).matches("Private"))
                    {
                        folderNames.remove(i);
                        folderIds.remove(i);
                        // Removing shifts the next entry into slot i, so i is stepped back to test
                        // it: [Public, Private, X] removes Public, then Private at the same index,
                        // and keeps X.
                        i--;
                    }
                }

                // Populate backup fields
                folderNamesBackUp = folderNames;
                folderIdsBackUp = folderIds;

                // Create item (downloadable file) lists
                itemNames = new ArrayList<String>(Arrays.asList(KiwiNative.getItemNames()));
                itemChecksums = new ArrayList<String>(Arrays.asList(KiwiNative.getItemChecksums()));

                // Populate backup fields
                itemNamesBackUp = itemNames;
                itemChecksumsBackUp = itemChecksums;

                // Create scene description lists
                descriptionIds = new ArrayList<String>(Arrays.asList(KiwiNative.getDescriptionIds()));
                descriptionBitstreams = new ArrayList<String>(Arrays.asList(KiwiNative.getDescriptionBitstreams()));
                descriptionSizes = KiwiNative.getDescriptionSizes();

                descriptionIdsBackUp = descriptionIds;
                descriptionBitstreamsBackUp = descriptionBitstreams;
                descriptionSizesBackUp = descriptionSizes;

                // Create download sizes and screenshots list
                downloadSizes = new ArrayList<String>(Arrays.asList(KiwiNative.getDownloadSizes()));
                downloadSizesBackUp = downloadSizes;

                screenshots = new ArrayList<String>(Arrays.asList(KiwiNative.getScreenshots()));
                screenshotsBackUp = screenshots;

                // Display folder names and item names
                displayedFolders = (ArrayList<String>) folderNames.clone();
                displayedFolders.addAll(itemNames);

                // Add listedId to distinguish between listDisplay called from item click and from backPress (false)
                if(addList)
                {
                    listedId.add(idSelected);
                }

                // Cache screenshot
                for(int i=0; i<screenshots.size(); i++)
                {
                    // An empty entry means the item has no screenshot; otherwise the entry is a
                    // bitstream reference that is turned into a download URL.
                    if(!screenshots.get(i).matches(""))
                    {
                        String idReq = KiwiNative.itemDownloadUrlFromBitstream(screenshots.get(i));
                        // The cache path is <cacheDir>/<folderId>@<hostname>/<descriptionId>.jpg,
                        // so the same folder id on different servers gets a separate cache
                        // directory.
                        String path = getActivity().getCacheDir().getPath() + "/" + idSelected + "@" + hostname + "/" + descriptionIds.get(i) + ".jpg";
                        File f = new File(path);
                        // An existing cached file is reused without another request.
                        if(!f.exists())
                        {
                            KiwiNative.downloadUrlToFile(idReq, path);
                            KiwiNative.addLogMessage("DOWNLOAD - Screenshot put in cache for folder id " + idSelected, logFilePath);
                        }
                        // The entry is replaced by the local path even when it was already cached,
                        // so the adapter always gets a file path for items with screenshots.
                        screenshots.set(i, path);
                    }
                }

                // Check which elements were already downloaded and set display accordingly
                alreadyDownloaded = new ArrayList<>();
                // Rebuilds alreadyDownloaded in the same index order as itemNames, matching the
                // lists passed to the adapter.
                checkDownloadedFiles();

                // Populate with items and folders retrieved and display
                adapter = new OnlineAdapter(getActivity(), R.layout.list_images, displayedFolders, downloadSizes, screenshots, alreadyDownloaded);
                setListAdapter(adapter);

                isHandled = true;
                // The logged id is the last entry of listedId, which is idSelected after a push
                // and the parent id after back navigation's pop.
                KiwiNative.addLogMessage("Server - Listed children from folder id (" + listedId.get(listedId.size() - 1) + ")", logFilePath);
            }

            else
            {
                MainActivity.toastNotification(getActivity(), "Request couldn't be completed. Please try again.", Toast.LENGTH_LONG);
                KiwiNative.addLogMessage("ERROR - Couldn't access Midas server with adress " + host, logFilePath);
            }
        }

        else
        {
            MainActivity.toastNotification(getActivity(), "No network available. Please turn on a data connection.", Toast.LENGTH_LONG);
        }

        return isHandled;
    }

    /**
     * Requests the currently displayed list again from the server
     */
    public void reloadData()
    {
        // Unlike item clicks, the reload Runnable is posted without a delay.
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "Requesting info from server...");
        Handler handler = new Handler();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(isPositionRoot)
                {
                    listCommunities();
                    adapter = new OnlineAdapter(getActivity(), R.layout.list_images, displayedFolders);
                    setListAdapter(adapter);
                }
                else
                {
                    // Below the top level, the current folder is the last id in listedId, and
                    // addList false keeps the history from growing on every reload.
                    listDisplay(listedId.get(listedId.size() - 1), false);
                    adapter.notifyDataSetChanged();
                }

                dialog.dismiss();
            }
        };
        handler.post(runnable);
    }

    /**
     * Lists sub-directories from the server and adds the id to the navigation history
     * @param idSelected Id of the directory to list
     * @return True if request succeeded
     */
    public boolean listDisplay(String idSelected)
    {
        // Convenience form for forward navigation that pushes the id onto listedId on success.
        return listDisplay(idSelected, true);
    }

    /**
     * Returns true if the fragment currently has downloaded the list of top-level directories
     * @return True if the current page is the root level
     */
    public boolean isRootPosition()
    {
        return isPositionRoot;
    }

    /**
     * Lists and downloads the file specified
     * @param position Position of the file in the list
     */
    public void downloadFile(int position)
    {
        ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected())
        {
            int idSelected;
            String fullName;
            ArrayList<String> fileUrls = new ArrayList<>();
            String directoryPath;
            String directoryPathTmp;

            // Reset for each attempt, including a Retry from the error dialog, so an earlier
            // Cancel does not block the new download.
            isDownloadCanceled = false;
            // Kept final so the Retry buttons in the receiver's alerts can restart the same list
            // position.
            final int initPosition = position;

            // Retrieve index in item lists
            if(folderNames != null)
            {
                // List positions count the folders first, so for 3 folders position 4 maps to item
                // index 1.
                idSelected = position - folderNames.size();
            }
            else
            {
                idSelected = position;
            }

            // Check if this file was already downloaded
            if(alreadyDownloaded.get(idSelected))
            {
                // An item already on disk is opened directly from its final folder without
                // contacting the server.
                fullName = localData + FileManager.getFullName(descriptionIds.get(idSelected), hostname);
                openFolder(fullName);
            }
            else
            {
                // Check for sufficient storage to download file
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                // The product is done in long because block size times block count easily exceeds
                // the int range: 4096 bytes times 1,000,000 blocks is 4,096,000,000.
                long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();

                if(Integer.parseInt(downloadSizes.get(idSelected)) > bytesAvailable)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Download error");
                    alert.setMessage("Not enough space left on your device. Please remove unnecessary data.");
                    // The Ok button has an empty handler, so pressing it only closes the alert.
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                        }
                    });

                    alert.show();
                }
                else
                {
                    // List all files to download from item id and add to ArrayLists
                    didList = KiwiNative.listDownloads(descriptionIds.get(idSelected));

                    if(didList)
                    {
                        // Progress dialog setup
                        dialog = new ProgressDialog(getActivity());

                        // Progress is shown as a percentage out of 100, with the default number
                        // text hidden, and the dialog cannot be dismissed except through its
                        // Cancel button.
                        dialog.setMax(100);
                        dialog.setProgressNumberFormat(null);
                        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        dialog.setTitle("Downloading...");
                        dialog.setCancelable(false);
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Stop download if required
                                if (!isDownloadCanceled)
                                {
                                    isDownloadCanceled = true;

                                    // Cancel download for all files from download manager
                                    DownloadManager dMgr = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                                    // Every queued request is removed, and clearing the list
                                    // leaves nothing for a later failure to remove again.
                                    for (int i = 0; i < downloadManagerIds.size(); i++)
                                    {
                                        dMgr.remove(downloadManagerIds.get(i));
                                    }
                                    downloadManagerIds.clear();

                                    MainActivity.toastNotification(getActivity(), "Download canceled", Toast.LENGTH_SHORT);
                                    KiwiNative.addLogMessage("Server - Download aborted by user", logFilePath);

                                    // Unregister download completion receiver
                                    if(onComplete != null)
                                    {
                                        getActivity().getApplicationContext().unregisterReceiver(onComplete);
                                        onComplete = null;
                                    }

                                    dialog.dismiss();
                                }
                            }
                        });
                        dialog.show();

                        // Get ArrayList from String[] return value
                        itemNamesToDownload = new ArrayList<>(Arrays.asList(KiwiNative.getItemNames()));
                        itemChecksums = new ArrayList<>(Arrays.asList(KiwiNative.getItemChecksums()));
                        int[] itemBytesTemp = KiwiNative.getItemBytes();

                        // Initialize download status array with size of itemNamesToDownload plus the scene description
                        downloadStatus = new int[itemNamesToDownload.size() + 1];
                        itemBytes = new int[itemBytesTemp.length + 1];

                        // Fills every slot but the last with the URL, byte count and zero status
                        // of each listed file.
                        for (int i = 0; i < itemChecksums.size(); i++)
                        {
                            fileUrls.add(KiwiNative.itemDownloadUrlFromChecksum(itemChecksums.get(i)));
                            downloadStatus[i] = 0;
                            itemBytes[i] = itemBytesTemp[i];
                        }

                        // Add scene description to download lists
                        fileUrls.add(KiwiNative.itemDownloadUrlFromChecksum(KiwiNative.getDescriptionChecksum(descriptionBitstreams.get(idSelected))));
                        itemNamesToDownload.add("sceneDescription.xml");
                        itemBytes[itemBytes.length-1] = descriptionSizes[idSelected];
                        downloadStatus[downloadStatus.length-1] = 0;
                        itemChecksums.add(KiwiNative.getDescriptionChecksum(descriptionBitstreams.get(idSelected)));

                        directoryPath = localData + FileManager.getFullName(descriptionIds.get(idSelected), hostname);
                        // Files land in a ".tmp" sibling of the final folder, and the final name
                        // appears only after a verified download, so the downloaded flag is not
                        // set by a partial download.
                        directoryPathTmp = directoryPath + ".tmp";
                        KiwiNative.initVPDownloader(directoryPathTmp);

                        // Local copy has to be final for use in onReceive()
                        final int i = idSelected;

                        // Set values for downloadedSize management in download manager callback
                        actualSize = 0;
                        for(int k=0; k<fileUrls.size(); k++)
                        {
                            actualSize += itemBytes[k];
                        }
                        downloadedSize.set(0);
                        // One pending count per queued request; the receiver finishes the download
                        // when the count reaches zero.
                        toDownloadFileCount.set(fileUrls.size());
                        downloadFailed = false;

                        // Message to manage download completion
                        onComplete = new BroadcastReceiver()
                        {
                            public void onReceive(Context ctxt, Intent intent)
                            {
                                // After a cancel or a failure, broadcasts still count down the
                                // pending files but add no bytes.
                                if(!isDownloadCanceled && !downloadFailed)
                                {
                                    // Query status of the finished download
                                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                                    DownloadManager dMgr = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                                    DownloadManager.Query query = new DownloadManager.Query();
                                    query.setFilterById(downloadId);
                                    Cursor cursor = dMgr.query(query);
                                    cursor.moveToFirst();

                                    // If download was successful
                                    if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL)
                                    {
                                        // Adds the finished file's size, so with the 350-byte
                                        // total above, a finished 100-byte file moves the bar to
                                        // 100 / 350 * 100, about 28 percent.
                                        int bytesDownloadedSoFar = (int) cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                        downloadedSize.addAndGet(bytesDownloadedSoFar);

                                        float progress = ((downloadedSize.floatValue() / (float) actualSize) * 100);

                                        dialog.setProgress((int) progress);
                                        cursor.close();
                                    }
                                    else
                                    {
                                        // One unsuccessful file fails the whole item: every other
                                        // queued request is removed and the completion path below
                                        // runs at once.
                                        downloadFailed = true;
                                        cursor.close();
                                        // Cancel download for all files from download manager
                                        for (int i = 0; i < downloadManagerIds.size(); i++)
                                        {
                                            dMgr.remove(downloadManagerIds.get(i));
                                        }
                                        downloadManagerIds.clear();
                                    }
                                }

                                // Decrement number of downloads not finished
                                if(toDownloadFileCount.decrementAndGet() <= 0 || downloadFailed)
                                {
                                    // Check if download was successful
                                    boolean isDownloadSuccessful = KiwiNative.checkDownloadSuccessful(fileUrls.toArray(new String[fileUrls.size()]), itemNamesToDownload.toArray(new String[itemNamesToDownload.size()]),
                                            itemBytes, itemChecksums.toArray(new String[itemChecksums.size()]), logFilePath);
                                    downloadStatus = KiwiNative.getDownloadStatus();

                                    if(isDownloadSuccessful)
                                    {
                                        dialog.setProgress(100);

                                        // The flag is set by item index, and hasChanged makes
                                        // onStart rebuild the list with it.
                                        alreadyDownloaded.set(i, true);
                                        hasChanged = true;

                                        // info.txt is written inside the .tmp folder before the
                                        // rename, so the final folder contains it from the start.
                                        FileManager.writeToFile(directoryPathTmp + "/info.txt", itemNames.get(i), 0);

                                        // Rename folder
                                        File f = new File(directoryPathTmp);
                                        // The .tmp folder is renamed only after
                                        // checkDownloadSuccessful passes. wasDownloaded tests
                                        // the final name, so a partial download is never reported
                                        // as present.
                                        f.renameTo(new File(directoryPath));

                                        ((MainActivity)getActivity()).onLocalChange();

                                        // The newly downloaded item is opened straight away from
                                        // its final folder.
                                        openFolder(directoryPath);
                                    }
                                    else if(downloadFailed)
                                    {
                                        // Alerts are built on the UI thread; Retry restarts the
                                        // download from the same position, and Cancel deletes the
                                        // partial .tmp folder.
                                        getActivity().runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Display network connection alert in case of a failed download
                                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                                alert.setTitle("Download error");
                                                alert.setMessage("Connection lost during the download operation. " +
                                                        "Please reactivate your data connection before pressing Retry.");
                                                alert.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int whichButton)
                                                    {
                                                        downloadFile(initPosition);
                                                    }
                                                });
                                                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int whichButton)
                                                    {
                                                        FileManager.deleteRecursive(new File(directoryPathTmp));
                                                    }
                                                });

                                                alert.show();
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // Reached when every file reported success but
                                        // verification failed; it offers the same Retry and Cancel
                                        // choices as the connection-lost alert.
                                        getActivity().runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Display error alert in case of an unsuccessful download
                                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                                alert.setTitle("Download error");
                                                alert.setMessage("An error occurred during the download operation.");
                                                alert.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int whichButton)
                                                    {
                                                        downloadFile(initPosition);
                                                    }
                                                });
                                                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int whichButton)
                                                    {
                                                        FileManager.deleteRecursive(new File(directoryPathTmp));
                                                    }
                                                });

                                                alert.show();
                                            }
                                        });
                                    }

                                    // The receiver unregisters itself, so broadcasts from later
                                    // downloads are handled only by the receiver registered for
                                    // them.
                                    getActivity().getApplicationContext().unregisterReceiver(this);
                                    dialog.dismiss();
                                }
                            }
                        };

                        // Download all files listed by methods above; the receiver is registered on
                        // the application, which outlives the activity that a rotation replaces
                        getActivity().getApplicationContext().registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        // Requests are queued only after the receiver is registered, so a request
                        // that finishes quickly still reaches onComplete.
                        downloadFromDlMangr(fileUrls, itemNamesToDownload, directoryPathTmp);
                    }
                }
            }
        }
        else
        {
            // No network available or connection issue was found
            MainActivity.toastNotification(getActivity(), "No network available. Please turn on a data connection.", Toast.LENGTH_LONG);
        }

    }

    /**
     * Checks if the specified item was already downloaded
     @param folderName full name of the folder
     @return True if the items exists locally
     */
    public boolean wasDownloaded(String folderName)
    {
        boolean wasDownloaded = false;
        // Only the existence of the final folder is tested, so any folder with that name counts as
        // downloaded whatever its contents.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/QuariZo/" + folderName);
        if(f.exists())
        {
            wasDownloaded = true;
        }
        return wasDownloaded;
    }

    /**
     * Creates a list with names of items already downloaded
     */
    public void checkDownloadedFiles()
    {
        // A new list is built on each call; when itemNames is null, as at the top level, the list
        // stays empty.
        alreadyDownloaded = new ArrayList<>();

        // List local downloaded files and compare with item names
        if(itemNames != null)
        {
            for (int i = 0; i < itemNames.size(); i++)
            {
                // The folder name comes from the description id and hostname, the same name
                // downloadFile uses when it renames the finished folder.
                String fullName = FileManager.getFullName(descriptionIds.get(i), hostname);
                alreadyDownloaded.add(wasDownloaded(fullName));
            }
        }
    }

    /**
     * Downloads a set of files from download manager
     * @param fileUrls Urls to files to download
     * @param fileNames Names of files in fileUrls
     * @param path Destination folder of the downloaded files
     */
    public void downloadFromDlMangr(ArrayList<String> fileUrls, ArrayList<String> fileNames, String path)
    {
        // A fresh id list replaces the previous one, so Cancel and failure handling act only on
        // this download's requests.
        downloadManagerIds = new ArrayList<>();
        DownloadManager dMgr = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        // Create sub-folder if required
        File destTmp = new File(path);
        // The destination folder is created first, because the download manager is given file URIs
        // inside it.
        destTmp.mkdirs();

        for(int i=0; i<fileUrls.size(); i++)
        {
            // Create request for each individual file
            DownloadManager.Request dmReq = new DownloadManager.Request(Uri.parse(fileUrls.get(i)));

            // The requests are hidden from the system downloads list and post no notification;
            // progress shows only in this fragment's dialog.
            dmReq.setVisibleInDownloadsUi(false);
            dmReq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

            // Set destination folder
            File f = new File(destTmp, new File(fileNames.get(i)).getName());
            Uri destinationUri = Uri.fromFile(f);
            dmReq.setDestinationUri(destinationUri);

            // The long request id is narrowed to int before it is stored.
            downloadManagerIds.add((int)dMgr.enqueue(dmReq));
        }
    }

    /**
     * Empties the Id and Name lists
     */
    public void removeArrays()
    {
        // The backups that filter() reads are reset too, so a search finds nothing until the new
        // server is listed.
        communityNamesBackUp = null;
        folderNamesBackUp = null;
        itemNamesBackUp = null;
        itemNames = null;
        itemChecksums = null;
        folderNames = null;
        folderIds = null;
        communityIds = null;
        communityNames = null;
        descriptionBitstreams = null;
        descriptionIds = null;
        // displayedFolders is nulled too; onServerChange calls initOnline right after, which
        // creates a new one.
        displayedFolders = null;

        // Clear listedId
        if(listedId != null)
        {
            listedId.clear();
        }
    }

    /**
     * Filters the list based on the charText received
     * @param charText String to sort elements
     */
    public void filter(String charText)
    {
        // Matching is a case-insensitive substring test in the default locale, so "Bone" matches a
        // search for "bo".
        charText = charText.toLowerCase(Locale.getDefault());

        // Do not proceed if backup arrays don't exist
        if(communityNamesBackUp != null || folderNamesBackUp != null || itemNamesBackUp != null)
        {
            // Check if search location is below top-level
            if(communityNamesBackUp == null || communityNamesBackUp.size() == 0)
            {
                // Sort elements in view arrays
                folderNames = new ArrayList<>();
                folderIds = new ArrayList<>();
                itemNames = new ArrayList<>();
                descriptionIds = new ArrayList<>();
                descriptionBitstreams = new ArrayList<>();
                downloadSizes = new ArrayList<>();
                screenshots = new ArrayList<>();

                // Community arrays need to be emptied too
                communityNames.clear();
                communityIds.clear();
                communityNamesBackUp.clear();
                communityIdsBackUp.clear();
            
                // Display everything if search field is empty
                if (charText.length() == 0)
                {
                    // An empty search restores every folder and item from the backups, including
                    // the description sizes array.
                    folderNames.addAll(folderNamesBackUp);
                    folderIds.addAll(folderIdsBackUp);
                    itemNames.addAll(itemNamesBackUp);
                    descriptionIds.addAll(descriptionIdsBackUp);
                    descriptionBitstreams.addAll(descriptionBitstreamsBackUp);
                    descriptionSizes = descriptionSizesBackUp;
                    downloadSizes.addAll(downloadSizesBackUp);
                    screenshots.addAll(screenshotsBackUp);
                }

                // Else display only matching elements
                else
                {
                    // Create temporary list to convert value to int[]
                    ArrayList<Integer> descriptionSizesTemp = new ArrayList<>();

                    for (int i = 0; i < folderNamesBackUp.size(); i++)
                    {
                        // Folder names and ids are copied together so the two lists stay
                        // index-parallel.
                        if (folderNamesBackUp.get(i).toLowerCase(Locale.getDefault()).contains(charText))
                        {
                            folderNames.add(folderNamesBackUp.get(i));
                            folderIds.add(folderIdsBackUp.get(i));
                        }
                    }

                    for (int i = 0; i < itemNamesBackUp.size(); i++)
                    {
                        // A matching item brings its description id, bitstream, size, download
                        // size and screenshot along, so for backup items [A, B, C] and a match on
                        // C, index 0 of every list now refers to C.
                        if (itemNamesBackUp.get(i).toLowerCase(Locale.getDefault()).contains(charText))
                        {
                            itemNames.add(itemNamesBackUp.get(i));
                            descriptionIds.add(descriptionIdsBackUp.get(i));
                            descriptionBitstreams.add(descriptionBitstreamsBackUp.get(i));
                            descriptionSizesTemp.add(descriptionSizesBackUp[i]);
                            downloadSizes.add(downloadSizesBackUp.get(i));
                            screenshots.add(screenshotsBackUp.get(i));
                        }
                    }

                    // Populate descriptionSizes
                    descriptionSizes = new int[descriptionSizesTemp.size()];

                    for (int i = 0; i < descriptionSizesTemp.size(); i++)
                    {
                        descriptionSizes[i] = descriptionSizesTemp.get(i);
                    }
                }

                // Populate and display adapter
                displayedFolders.clear();
                displayedFolders.addAll(folderNames);
                displayedFolders.addAll(itemNames);

                // Flags are recomputed for the filtered item order, since the adapter reads them
                // by index.
                checkDownloadedFiles();

                adapter = new OnlineAdapter(getActivity(), R.layout.list_images, displayedFolders, downloadSizes, screenshots, alreadyDownloaded);
                setListAdapter(adapter);
            }

            else
            {
                // Sort elements in view arrays
                communityNames = new ArrayList<>();
                communityIds = new ArrayList<>();

                // Display everything if search field is empty
                if(charText.length() == 0)
                {
                    communityNames.addAll(communityNamesBackUp);
                    communityIds.addAll(communityIdsBackUp);
                }

                // Else display only matching elements
                else
                {
                    for(int i = 0; i < communityNamesBackUp.size(); i++)
                    {
                        if(communityNamesBackUp.get(i).toLowerCase(Locale.getDefault()).contains(charText))
                        {
                            communityNames.add(communityNamesBackUp.get(i));
                            communityIds.add(communityIdsBackUp.get(i));
                        }
                    }
                }

                // As in listCommunities, the shown list becomes the communityNames object itself,
                // so a later click indexes the filtered ids.
                displayedFolders = communityNames;

                adapter = new OnlineAdapter(getActivity(), R.layout.list_images, displayedFolders);
                setListAdapter(adapter);
            }
        }
    }

    /**
     * Opens the glActivity to display the folder content
     * @param directoryPath Filepath of the folder
     */
    private void openFolder(String directoryPath)
    {
        // Open VTK view
        Intent intent = new Intent(getActivity(), GlActivity.class);
        // GlActivity receives the folder path under this extra key, whether the item was just
        // downloaded or was already on disk.
        intent.putExtra("GLACTIVITY_DIRECTORY_PATH", directoryPath);
        getActivity().startActivity(intent);
    }
}
