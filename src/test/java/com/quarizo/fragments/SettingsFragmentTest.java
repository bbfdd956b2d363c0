package com.quarizo.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.TextView;

import com.galvono.KiwiViewer.KiwiNative;
import com.quarizo.mobile.planning.FileManager;
import com.quarizo.mobile.planning.MainActivity;
import com.quarizo.mobile.planning.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    static void click(Preference pref) {
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    @Test
    public void debugModeShowsAndClearsTheLogs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showFragment("Settings");
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentByTag("Settings");
        assertNull(settings.findPreference("show_log"));
        String log = settings.logFilePath;

        ((CheckBoxPreference) settings.findPreference("debug_mode_setting")).setChecked(true);
        assertNotNull(settings.findPreference("clear_logs"));
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            lines.append("line ").append(i).append("\n");
        }
        FileManager.writeToFile(log, lines.toString(), 1);

        click(settings.findPreference("show_log"));
        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.debug_text)).getText().toString();
        assertTrue(shown.startsWith("20") && shown.contains("SYSTEM - Debug mode is activated\nline 0\n"));
        assertEquals(101, shown.split("\n").length);

        click(settings.findPreference("clear_logs"));
        assertEquals("Logs successfully cleared.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(log).length());

        ((CheckBoxPreference) settings.findPreference("debug_mode_setting")).setChecked(false);
        assertNull(settings.findPreference("show_log"));
        assertNull(settings.findPreference("clear_logs"));
        FileManager.writeToFile(log, "", 0);
        KiwiNative.addLogMessage("not logged", log);
        assertEquals(0, new File(log).length());
    }
}
