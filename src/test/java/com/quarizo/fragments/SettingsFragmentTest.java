package com.quarizo.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galvono.KiwiViewer.KiwiNative;
import com.quarizo.mobile.planning.FileManager;
import com.quarizo.mobile.planning.MainActivity;
import com.quarizo.mobile.planning.R;

import com.sun.net.httpserver.HttpServer;

import midas.MidasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    static SettingsFragment openSettings(MainActivity activity) {
        activity.showFragment("Settings");
        return (SettingsFragment) activity.getFragmentManager().findFragmentByTag("Settings");
    }

    /** Opens the login dialog, fills it when it has fields and presses OK. */
    static void login(SettingsFragment settings, String user, String password) {
        settings.getPreferenceScreen().onItemClick(null, null, 1, 0);
        Dialog dialog = ((LoginDialog) settings.findPreference("login_setting")).getDialog();
        if (dialog.findViewById(R.id.login_user_setting) != null) {
            ((EditText) dialog.findViewById(R.id.login_user_setting)).setText(user);
            ((EditText) dialog.findViewById(R.id.login_password_setting)).setText(password);
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OnlineFragmentTest.idle(1);
    }

    @Test
    public void choosingAServerListsItsCommunities() throws Exception {
        HttpServer first = MidasServer.start(OnlineFragmentTest.data("Liver"), 8765);
        HttpServer second = MidasServer.start(OnlineFragmentTest.data("Heart"), 8766);
        try {
            MainActivity activity = OnlineFragmentTest.openOnline();
            assertEquals("[Liver]", OnlineFragmentTest.rows(activity).toString());
            SettingsFragment settings = openSettings(activity);
            ((CheckBoxPreference) settings.findPreference("debug_mode_setting")).setChecked(true);

            ((ListPreference) settings.findPreference("server_setting")).setValue("http://localhost:8766");
            OnlineFragmentTest.idle(2);

            assertEquals("Midas test server", settings.findPreference("server_setting").getSummary().toString());
            assertEquals("Midas test server", PreferenceManager.getDefaultSharedPreferences(activity).getString("server_name_setting", ""));
            assertTrue(new String(Files.readAllBytes(new File(settings.logFilePath).toPath())).contains("Server - current server changed"));
            assertEquals("[Heart]", OnlineFragmentTest.rows(activity).toString());
        } finally {
            first.stop(0);
            second.stop(0);
        }
    }

    @Test
    public void loginShowsPrivateDataAndLogoutHidesIt() throws Exception {
        HttpServer server = MidasServer.start(OnlineFragmentTest.data("Liver"), 8765);
        try {
            MainActivity activity = OnlineFragmentTest.openOnline();
            SettingsFragment settings = openSettings(activity);
            Preference user = settings.findPreference("login_setting");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

            login(settings, "ann@example.org", "wrong");
            assertEquals("Login error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertEquals("", prefs.getString("login_apikey", ""));
            settings.getPreferenceScreen().onItemClick(null, null, 1, 0);
            Dialog dialog = ((LoginDialog) user).getDialog();
            assertEquals("wrong", ((EditText) dialog.findViewById(R.id.login_password_setting)).getText().toString());
            dialog.dismiss();
            OnlineFragmentTest.idle(1);

            login(settings, "ann@example.org", "secret");
            assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
            assertFalse(prefs.getString("login_apikey", "").isEmpty());
            assertEquals("ann@example.org", prefs.getString("login_user", ""));
            assertEquals("ann@example.org", user.getTitle().toString());
            assertEquals("Log out", user.getSummary().toString());
            assertEquals("[Liver, Research]", OnlineFragmentTest.rows(activity).toString());

            login(settings, null, null);
            assertEquals("User successfully disconnected", ShadowToast.getTextOfLatestToast());
            assertEquals("", prefs.getString("login_apikey", "x") + prefs.getString("login_user", "x"));
            assertEquals("Log in", user.getSummary().toString());
            assertEquals("[Liver]", OnlineFragmentTest.rows(activity).toString());

            shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            login(settings, "ann@example.org", "secret");
            assertEquals("No network available. Please turn on a data connection.", ShadowToast.getTextOfLatestToast());
            assertEquals("", prefs.getString("login_apikey", ""));
        } finally {
            server.stop(0);
        }
    }

    static void click(Preference pref) {
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    @Test
    public void debugModeShowsAndClearsTheLogs() {
        SettingsFragment settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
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
