/*
 * Handles the password screen's submit and forgot-password taps. In initMode a new password takes
 * two taps: counter 0 validates and stores it, counter 1 compares a second entry and then calls
 * EnterPassword.changePassword. Any other counter value calls changePassword directly. Outside
 * initMode a non-empty password goes to EnterPassword.submitPassword. Forgot-password opens
 * ForgotPasscode, or a browser view of resetPasswordUrl when that URL is set.
 */
package com.taldalio.login;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import app.client.support2.GeneralUtils;

import com.taldalio.api.NuboParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EnterPasswordClickListener implements View.OnClickListener {
  public final EnterPassword activity;

  public EnterPasswordClickListener(EnterPassword activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    int id = v.getId();
    if (id == R.id.enterPasswordButton) {
      // Only the step-0 success path and the empty-entry path make the button clickable again in
      // this method; every other path leaves it disabled here.
      activity.submitButton.setClickable(false);


      if (activity.initMode) {
        if (activity.counter == 0) {
          String password = activity.passwordValue.getText().toString();
          String temp = "";
          int passLen = NuboParams.getInstance().passcodeMinChars;
          // The maximum is 1.5 times the minimum, truncated. A minimum of 5 gives 7, so 5 to 7
          // characters pass the length checks.
          int maxValue = (int) (passLen * 1.5);

          // Checks run in order and only the first failure is reported; the "N1" placeholder is
          // replaced with the relevant limit.
          if (TextUtils.isEmpty(password) || password.length() < passLen) {
            temp = activity.getString(R.string.passwordErr0);
            temp = temp.replace("N1", String.valueOf(passLen));

          } else if (password.length() > maxValue) {
            temp = activity.getString(R.string.passwordErr1);
            temp = temp.replace("N1", String.valueOf(maxValue));
          } else if (!password.matches(".*\\d+.*")) {
            temp = activity.getString(R.string.passwordErr2);
          } else if (!password.matches(".*[A-Z].*")) {
            temp = activity.getString(R.string.passwordErr3);
          } else if (!password.matches(".*[a-z].*")) {
            temp = activity.getString(R.string.passwordErr4);

          } else {
            // at least one special character is required
            String regex = "[$&+,:;=\\\\?@#|/'<>.^*_~{}()%!-]";

            // find() succeeds if any one character from the class appears anywhere in the
            // password.
            Pattern pattern = Pattern.compile(regex);

            Matcher matcher = pattern.matcher(password);

            if (!matcher.find()) {
              // add parse error
              temp = activity.getString(R.string.passwordErr5);
            }
          }

          // An empty temp means every check passed.
          if (temp.length() > 0) {
            //should display the wrong format info
            EnterPassword.showError(activity, temp);
          } else {
            activity.counter++;
            // The first entry is kept and the field cleared, so the same field takes the
            // confirmation on the next tap.
            activity.confirmPassword = activity.passwordValue.getText().toString();
            activity.passwordValue.setText("");
            activity.passwordValue.setHint(R.string.reEnterPassword);
            activity.passwordTitle.setText(R.string.reEnterPassword);
            activity.submitButton.setClickable(true);
          }

        } else if (activity.counter == 1) {
          activity.enteredPassword = activity.passwordValue.getText().toString();

          // On mismatch both stored values are cleared and counter returns to 0, so the next tap
          // validates a fresh password from the start.
          if (!activity.confirmPassword.equals(activity.enteredPassword)) {
            EnterPassword.showError(activity, activity.getString(R.string.noMatchPassword));
            activity.passwordValue.setHint(R.string.selectPassword);
            activity.passwordTitle.setText(R.string.selectPassword);
            activity.counter = 0;
            activity.enteredPassword = "";
            activity.confirmPassword = "";
            return;
          }

          EnterPassword.changePassword(activity, activity.passwordValue.getText().toString());
        } else {
          EnterPassword.changePassword(activity, activity.passwordValue.getText().toString());
        }
      } else {
        String password = activity.passwordValue.getText().toString();
        if (TextUtils.isEmpty(password)) {
          activity.submitButton.setClickable(true);
          return;
        }
        EnterPassword.submitPassword(activity, password);
      }
    } else if (id == R.id.forgetPassword) {
      // An empty resetPasswordUrl selects the in-app reset screen, and the two reset flags are
      // cleared before it opens.
      if (NuboParams.getInstance().resetPasswordUrl.length() == 0) {
        // disable wifi and proxy
        NuboParams.getInstance().resetBiometricFlag = false;
        NuboParams.getInstance().resetOtpFlag = false;
        //open native passcode reset window
        GeneralUtils.openScreen(activity, ForgotPasscode.class);
      } else {
        Intent urlIntent = new Intent(Intent.ACTION_VIEW);
        urlIntent.setData(Uri.parse(NuboParams.getInstance().resetPasswordUrl));
        activity.startActivity(urlIntent);
      }
    }
  }
}
