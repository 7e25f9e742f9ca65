/*
 * Screen for viewing and editing the login email and the management server URL. onCreate binds the
 * views, and onResume fills them from the NuboParams singleton and adjusts the form according to
 * provisioningMode. Outside provisioning mode, onPause writes the edits back and then either goes
 * back or opens GreetingActivity, depending on whether the server changed. savedServer carries the
 * URL shown at resume to the next pause, where that comparison is made.
 */
package com.taldalio.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldalio.api.NuboParams;
import com.taldalio.login.GreetingActivity;
import com.taldalio.login.R;

import app.client.support2.GeneralUtils;

public class Mgmt
  extends Activity
{
  public EditText emailEditText;
  public Button menuButton;
  public TextView gatewayLabel;
  public EditText gatewayEditText;
  public EditText serverEditText;
  public TextView emailLabel;
  /**
   * Set in onResume only outside provisioning mode; otherwise it keeps its earlier value.
   */
  public String savedServer = "";

  public void onPause()
  {
    super.onPause();
    String email = emailEditText.getText().toString();
    String server = serverEditText.getText().toString();

    NuboParams params = NuboParams.getInstance();
    if (!NuboParams.provisioningMode) {
      params.email = email;
      params.setMgmtUrl(server);
      params.saveLoginDetails();
      // The test is contains, not equals, so any substring of the saved URL counts as unchanged.
      // For example, an emptied field matches and leads back, while a different URL opens
      // GreetingActivity.
      if (savedServer.contains(server)) {
        super.onBackPressed();
      } else {
        GeneralUtils.openScreen(this, GreetingActivity.class);
      }
    }
  }

  public void onResume()
  {
    super.onResume();
    // Holds the gateway IP, which only non-provisioning mode fills; it stays empty otherwise.
    String disable = "";

    String email = "";
    String server = "";
    NuboParams params = NuboParams.getInstance();
    if (NuboParams.provisioningMode) {
      email = NuboParams.getProvisioningUserId();
      server = params.getMgmtUrl();
    } else {
      email = params.getVirtualEmail();
      server = params.getMgmtUrl();
      savedServer = server;
      disable = params.getGatewayIp();
    }

    emailEditText.setText(email);
    serverEditText.setText(server);
    gatewayEditText.setText(disable);
    if (NuboParams.provisioningMode) {
      emailEditText.setEnabled(false);
      serverEditText.setEnabled(false);
    }

    // Net effect together with the lines above: in provisioning mode the email field, relabelled
    // as user name, stays editable, the server field is locked, and the menu and gateway views are
    // hidden. Otherwise only the email field is locked.
    if (NuboParams.provisioningMode) {
      menuButton.setVisibility(View.GONE);
      gatewayLabel.setVisibility(View.GONE);
      gatewayEditText.setVisibility(View.GONE);
      emailEditText.setEnabled(true);
      emailLabel.setText(getResources().getString(R.string.userName));
    } else {
      emailEditText.setEnabled(false);
    }
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mgmt);

    emailEditText = ((EditText)findViewById(R.id.mgmtEmailET));
    serverEditText = ((EditText)findViewById(R.id.mgmtServerET));
    gatewayEditText = ((EditText)findViewById(R.id.mgmtGwET));
    menuButton = ((Button)findViewById(R.id.menuBtn));
    emailLabel = ((TextView)findViewById(R.id.mgmtEmailTV));
    gatewayLabel = ((TextView)findViewById(R.id.mgmtGwTV));
  }
}
