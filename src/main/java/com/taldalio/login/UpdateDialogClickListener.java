/*
 * On any click, opens the versionupdatelink string resource with an ACTION_VIEW intent, then
 * dismisses the dialog.
 */
package com.taldalio.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

public final class UpdateDialogClickListener implements View.OnClickListener {
  public final Activity activity;
  public final Dialog dialog;

  public UpdateDialogClickListener(Activity activity, Dialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    String link = activity.getResources().getString(R.string.versionupdatelink);

    // An empty or null resource falls back to a market details link for com.taldalio.login.
    if (TextUtils.isEmpty(link)) {
      link = "market://details?id=com.taldalio.login";
    }

    intent.setData(Uri.parse(link));
    activity.startActivity(intent);
    dialog.dismiss();
  }
}
