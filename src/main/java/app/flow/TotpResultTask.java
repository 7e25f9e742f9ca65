/*
 * Handles the server's answer to a TOTP setup request on the handler that TotpRequest posts to. A
 * null reply or malformed JSON opens the error screen, and a refused status opens the validation
 * error screen. Any other status except 1 shows the server's message on the form. Status 1 builds
 * an otpauth URI from the virtual email and the secret and asks the system to open it, falling
 * back to an alert when no app handles that URI.
 */
package app.flow;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.taldalio.api.NuboParams;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.OTPForm;
import com.taldalio.util.Log;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;

import org.json.JSONException;
import org.json.JSONObject;

public final class TotpResultTask implements Runnable {

    public final TotpRequest task;
    public final JSONObject response;

    public TotpResultTask(TotpRequest task, JSONObject response) {
        this.task = task;
        this.response = response;
    }

    @Override
    public final void run() {
        if (response == null) {
            Log.e("OTPForm", "setTOTP. Invalid jsonObject");
            GeneralUtils.openScreen(task.form, ErrorActivity.class);
            return;
        }

        try {
            int status = response.getInt("status");
            // getString makes message required; a reply without it ends in the catch block.
            String message = response.getString("message");

            if (!ParamValidator.checkStatus(status)) {
                GeneralUtils.showErrorScreen(task.form, "status param is not valid");
                return;
            }

            NuboParams settings = NuboParams.getInstance();
            Log.e("OTPForm", "status: " + status + ", message: " + message);

            if (status != 1) {
                OTPForm.displayError(task.form, message);
            } else {
                // Construct OTP URI
                String uri = "otpauth://totp/nubo:" + settings.getVirtualEmail() + "?secret=" + task.secret + "&issuer=Nubo";
                Log.e("OTPForm", "Register totp with the otpauth uri");

                // Launch OTP app intent
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                try {
                    // The URI is opened as an ACTION_VIEW intent, so any installed app registered
                    // for the otpauth scheme can take it.
                    task.form.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("OTPForm", "TOTP activity not found");

                    // Show alert dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(task.form);
                    builder.setMessage("TOTP app not found");
                    // DismissDialogListener2 only closes the dialog, so the user stays on the
                    // form.
                    builder.setPositiveButton("OK", new DismissDialogListener2());

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }

        } catch (JSONException e) {
            Log.e("nubo.Debugger", "otpAuth: you should never got here!", e);
            GeneralUtils.openScreen(task.form, ErrorActivity.class);
        }
    }
}
