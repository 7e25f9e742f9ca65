/*
 * Click handler for the send-logs preference. It shows a short toast with the logs_desc text, then
 * records a clientLogs session event through the four-argument trackSession with true. Returning
 * true marks the click as handled.
 */
package com.taldalio.login;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import androidx.preference.Preference;

import com.taldalio.api.Track;
import com.taldalio.util.Log;

public final class ShowLogsClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment settings;
    /**
     * Resources supplied by the caller, used only for the toast text.
     */
    public final Resources resources;

    public ShowLogsClickListener(SettingsActivity.SettingsFragment settings, Resources resources) {
        this.settings = settings;
        this.resources = resources;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Log.e("SettingsActivity", "Send logs");
        Context context = settings.getContext();
        Toast.makeText(context, resources.getString(R.string.logs_desc), Toast.LENGTH_SHORT).show();

        Track track = Track.getInstance();
        track.trackSession("clientLogs", 1, "User send logs", true);
        return true;
    }
}
