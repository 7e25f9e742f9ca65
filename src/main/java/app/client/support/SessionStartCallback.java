/*
 * Processes the management server's reply to a start-session request, posted to the activity's
 * uiHandler by StartSessionCallback.callback. A null reply or a JSONException opens ErrorActivity.
 * The status is tracked, checked with ParamValidator.checkStatus and then dispatched. Status -9
 * hands over to ActiveSession and finishes the activity; 0 shows an error view unless returning
 * from settings; 1 stores the gateway details and schedules a reconnect; any other valid status
 * calls LoginController.checkValidation. The finally block clears sessionStarting on every path,
 * including early returns.
 */
package app.client.support;

import android.content.Intent;

import com.taldalio.api.Track;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.ActiveSession;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.login.R;
import com.taldalio.util.Log;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionStartCallback implements Runnable {

    public final StartSessionCallback owner;
    public final JSONObject json;

    public SessionStartCallback(StartSessionCallback owner, JSONObject jsonobject) {
        this.owner = owner;
        json = jsonobject;
    }

    @Override
    public final void run() {
        try {
            if (json == null) {
                Log.e("nubo.NuboClientActivity", "startSession ERROR, jsonGateway == null");
                GeneralUtils.openScreen(owner.activity, ErrorActivity.class);
                return;
            }
            Log.e("nubo.NuboClientActivity", "startSession callback: jsonGateway:" + json.toString(2));
            // getInt throws JSONException when status is missing or not convertible to int, which
            // leads to the catch block and ErrorActivity.
            int i = json.getInt("status");
            Log.d("nubo.NuboClientActivity", "startSession status: " + i);
            String s1 = json.optString("message");
            if (s1 == null) {
                s1 = "";
            }
            Track.getInstance().trackSession("StartSession", i, s1);

            // An invalid status stops here, before any of the special values is considered.
            if (!ParamValidator.checkStatus(i)) {
                GeneralUtils.showErrorScreen(owner.activity, "status param is not valid");
            } else if (i == -9) {
                Log.e("nubo.NuboClientActivity", "Found active session for user");
                Intent intent = new Intent(owner.activity, ActiveSession.class);
                owner.activity.startActivity(intent);
                owner.activity.sessionStarting = false;
                owner.activity.finish();
            } else {
                if (i == 0) {
                    // optInt yields 0 when startSessionErrorCode is absent, which takes the
                    // generic error path.
                    int j = json.optInt("startSessionErrorCode");
                    if (j == -8) {
                        Log.e("nubo.NuboClientActivity", "Exceeded number of sessions");
                        StartSessionCallback.showErrorScreen(owner, owner.activity.getResources().getString(R.string.numberSessionExceeded));
                    } else {
                        Intent intent = owner.activity.getIntent();
                        // A true isBackFromSettingsActivity extra sets backFromSettings; once that
                        // is set, the error view is skipped.
                        if (intent != null && intent.getBooleanExtra("isBackFromSettingsActivity", false)) {
                            owner.activity.backFromSettings = true;
                        }
                        if (!owner.activity.backFromSettings) {
                            StartSessionCallback.showErrorScreen(owner, null);
                        }
                    }

                    // Status 0 ends here and never schedules a reconnect.
                    return;
                }

                if (i == 1) {
                    Object obj;

                    // gateway, port, sessionid and isSSL are required; if a later one is missing,
                    // the fields assigned before it keep their new values while the rest are
                    // skipped.
                    owner.activity.serverAddress = json.get("gateway").toString();
                    owner.activity.gatewayPort = json.getInt("port");
                    owner.activity.sessionId = json.get("sessionid").toString();

                    // audioToken is optional; when it is absent, the previous value stays.
                    obj = json.opt("audioToken");
                    if (obj != null) {
                        owner.activity.audioToken = obj.toString();
                    }
                    Log.e("nubo.NuboClientActivity", "startSession. Status: OK gateway: " + (owner.activity.serverAddress) + ", mSessionId: " + owner.activity.sessionId);
                    owner.activity.gatewaySsl = json.getBoolean("isSSL");
                    if (owner.activity.sessionId != null) {
                        owner.activity.settings.gatewaySessionId = owner.activity.sessionId;
                    } else {
                        owner.activity.settings.gatewaySessionId = "";
                    }
                    owner.activity.settings.setGatewayIp(owner.activity.serverAddress);

                    owner.activity.settings.setGatewayPort(owner.activity.gatewayPort);
                    owner.activity.settings.setGatewaySsl(owner.activity.gatewaySsl);

                    owner.activity.settings.serverSideOpenGl = json.optBoolean("serverSideOpenGL", false);

                    // A live channel is closed before scheduling, so the old connection is not
                    // left running when the reconnect is queued.
                    if (owner.activity.channel != null && !owner.activity.channel.stopped) {
                        owner.activity.closeSocket();
                    }

                    // reconnectPending marks a pending reconnect, so only one delayed reconnect is
                    // ever queued; a second reply while one is pending is only logged.
                    synchronized (owner.activity.reconnectPending) {
                        Log.e("nubo.NuboClientActivity", "startSession. isReconnectionRunnablePending: "
                                + owner.activity.reconnectPending + ", suspendConnRestart: " + owner.suspendConnRestart);

                        if (!owner.activity.reconnectPending) {
                            owner.activity.reconnectPending = true;
                            // suspendConnRestart delays the reconnect by 1000 ms; otherwise it is
                            // posted with no delay.
                            if (owner.suspendConnRestart) {
                                NuboClientActivity.postReconnect(owner.activity, 1000L);
                            } else {
                                NuboClientActivity.postReconnect(owner.activity, 0L);
                            }
                        } else {
                            Log.e("nubo.NuboClientActivity", "startSession. isReconnectionRunnablePending. will not reconnect!");
                        }
                    }

                } else {
                    LoginController.getInstance().checkValidation(owner.activity, true, null);
                }

            }
        } catch (JSONException jsonobject1) {
            Log.e("nubo.NuboClientActivity", "ERROR, JSONException ", jsonobject1);
            GeneralUtils.openScreen(owner.activity, ErrorActivity.class);
        } finally {
            owner.activity.sessionStarting = false;
        }
    }
}
