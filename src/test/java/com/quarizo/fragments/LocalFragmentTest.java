package com.quarizo.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.galvono.KiwiViewer.KiwiNative;
import com.quarizo.mobile.planning.FileManager;
import com.quarizo.mobile.planning.GlActivity;
import com.quarizo.mobile.planning.MainActivity;
import com.quarizo.mobile.planning.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LocalFragmentTest {

    /** The local folder: Robolectric gives each test its own external storage. */
    static File local() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "QuariZo");
    }

    /** A finished dataset folder; info null leaves out info.txt. */
    static File dataset(String folder, String info) {
        File f = new File(local(), folder);
        f.mkdirs();
        if (info != null) {
            FileManager.writeToFile(f + "/info.txt", info, 0);
        }
        return f;
    }

    static MainActivity openLocal() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.showFragment("Local");
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static LocalFragment local(MainActivity activity) {
        return (LocalFragment) activity.getFragmentManager().findFragmentByTag("Local");
    }

    static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString();
    }

    static String footer(MainActivity activity) {
        return ((TextView) local(activity).getView().findViewById(R.id.footer)).getText().toString();
    }

    @Test
    public void listsFinishedDatasetsAndCleansFoldersWithoutInfo() throws Exception {
        dataset("1@Midas server", "Liver case");
        dataset("2@Midas server", null);
        MainActivity activity = openLocal();
        String log = PreferenceManager.getDefaultSharedPreferences(activity).getString("log_file_path", "");
        KiwiNative.setDebugMode(true);
        KiwiNative.addLogMessage("old line", log);
        dataset("3@Midas server", null);
        dataset("4@Midas server.tmp", "Unfinished");

        activity.showFragment("Local");
        LocalFragment fragment = local(activity);
        fragment.onStart();

        ListView list = fragment.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Liver case\n", row(list, 0));
        assertFalse(new File(local(), "3@Midas server").exists());
        assertEquals(0, new File(log).length());
        assertEquals("Information", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(activity.getString(R.string.info_local_fragment), footer(activity));
    }

    @Test
    public void emptyFolderSaysSoInTheFooter() {
        MainActivity activity = openLocal();
        assertEquals(activity.getString(R.string.info_welcome_empty), footer(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void searchFiltersRowsAndCollapsingClearsIt() {
        dataset("1@Midas server", "Liver case");
        dataset("2@Midas server", "Kidney case");
        MainActivity activity = openLocal();
        activity.getSearchAction().expandActionView();

        activity.getEditTextSearch().setText("LIVER");
        ListView list = local(activity).getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Liver case\n", row(list, 0));

        activity.getSearchAction().collapseActionView();
        assertEquals("", activity.getEditTextSearch().getText().toString());
        assertEquals(2, local(activity).getListView().getAdapter().getCount());
    }

    @Test
    public void longPressDeletesTheDatasetOnlyOnDelete() {
        File folder = dataset("1@Midas server", "Liver case");
        MainActivity activity = openLocal();
        ListView list = local(activity).getListView();

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Local Dataset", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(folder.exists());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(folder.exists());
        assertEquals(0, local(activity).getListView().getAdapter().getCount());
        assertEquals(activity.getString(R.string.info_welcome_empty), footer(activity));
        assertEquals("Folder successfully deleted.", ShadowToast.getTextOfLatestToast());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        TextView count = (TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.item_counter);
        assertEquals("0", count.getText().toString());
    }

    @Test
    public void tappingARowOpensTheViewerOnItsFolder() {
        File folder = dataset("1@Midas server", "Liver case");
        MainActivity activity = openLocal();
        for (int i = 0; i < 9; i++) {
            dataset(i + "@Midas server.tmp", "Unfinished");
        }
        local(activity).onStart();
        ListView list = local(activity).getListView();

        shadowOf(list).performItemClick(0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GlActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(folder.getPath(), started.getStringExtra("GLACTIVITY_DIRECTORY_PATH"));
    }
}
