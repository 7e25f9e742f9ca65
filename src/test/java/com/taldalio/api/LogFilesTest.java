package com.taldalio.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;

import com.taldalio.hvmi.run.Host;
import com.taldalio.login.R;
import com.taldalio.login.SettingsActivity;
import com.taldalio.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.MgmtStandIn;

/** Log files: the library's log lines go to files under files/logs, which Settings' "Send logs" sends along. */
@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @After
    public void stopServer() {
        mgmt.stop();
    }

    @Test
    public void logLinesAreWrittenToTheFilesThatSendLogsAttaches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientApp.init(app);
        Log.e("nubo.LogFilesTest", "marker 4711");
        File file = new File(new File(app.getFilesDir(), "logs"), "nubo_log.0");
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(written, Pattern.compile("(?m)^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} ERROR \\[\\d+\\] nubo.LogFilesTest: marker 4711$")
                .matcher(written).find());

        mgmt.start(0);
        ClientApp.Params.setMgmtURL(mgmt.url());
        // the track URL comes with a validate reply (ValidationResponseTask stores it); set here as that reply would
        NuboParams.getInstance().trackDataUrl = mgmt.url() + "/track/trackAPI";
        Host host = new Host();
        host.start(new Intent(app, SettingsActivity.class));
        host.run(200);
        SettingsActivity settings = (SettingsActivity) host.current();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        fragment.findPreference("send_logs").performClick();
        for (int i = 0; i < 100 && mgmt.tracked().isEmpty(); i++) {
            host.run(50);
        }

        JSONArray files = new JSONObject(mgmt.tracked().get(0)).getJSONObject("eventData").getJSONObject("other").getJSONArray("logFiles");
        boolean sent = false;
        for (int i = 0; i < files.length(); i++) {
            String name = files.getJSONObject(i).getString("name");
            assertFalse("lock file sent: " + name, name.endsWith(".lck"));
            sent |= name.equals("nubo_log.0") && files.getJSONObject(i).getString("content").contains("nubo.LogFilesTest: marker 4711");
        }
        assertTrue(files.toString(), sent);
    }
}
