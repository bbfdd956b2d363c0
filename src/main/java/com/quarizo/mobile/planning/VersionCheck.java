package com.quarizo.mobile.planning;

import android.content.Context;
import android.os.Environment;

import com.galvono.KiwiViewer.KiwiNative;

import java.io.File;
import java.util.ArrayList;

/**
 * Class checks if in the series of folders in the downloads folders exists one which miss the info
 * file; in this condition the folder is eliminated because it misses text information
 */
public class VersionCheck {

    private ArrayList<String> localFolders;
    private Context context;

    public VersionCheck (ArrayList<String> localFolders, Context context ){
        this.localFolders = localFolders;
        this.context = context;
    }

    /**
     * Deletes every non-temporary folder under Downloads/QuariZo that lacks an info.txt.
     * Returns true if at least one was removed.
     */
    public boolean checkCompatibility (){

        boolean foldersWereDeleted;
        foldersWereDeleted = false;
        File f;

        // loop over the folders
        for (int i=0; i<localFolders.size(); i++){

            f = new File((Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                    + "/QuariZo/" + localFolders.get(i)));

            // if the current folder is a temporary one, skip the check and proceed
            if (!f.getPath().endsWith(".tmp")){
                File fl;

                fl = new File(f.getPath() + "/info.txt");

                // check configuration file exists within the subfolders
                if (fl.exists() == false){
                    // info file is missing: the folder has to be removed
                    FileManager.deleteRecursive(f);
                    foldersWereDeleted = true;
                }
            }


        }

        if (foldersWereDeleted){
            // if some subfolders were deleted (because incompatible) reset the KiwiLogfile

            KiwiNative.clearLogMessages(context.getFilesDir().getPath() + "/logFile.log");

        }

        return foldersWereDeleted;

    }


}
