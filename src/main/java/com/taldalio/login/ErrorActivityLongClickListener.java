/*
 * Long-pressing errorCloudIV opens Mgmt, and long-pressing errorNumberTV opens NetworkTest; other
 * views are ignored.
 */
package com.taldalio.login;

import android.view.View;

import app.client.support2.GeneralUtils;

import com.taldalio.client.Mgmt;

public final class ErrorActivityLongClickListener implements View.OnLongClickListener {
  public final ErrorActivity activity;

  public ErrorActivityLongClickListener(ErrorActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onLongClick(View v) {
    int id = v.getId();
    switch (id) {
      case R.id.errorCloudIV:
        GeneralUtils.openScreen(activity, Mgmt.class);
        break;
      case R.id.errorNumberTV:
        GeneralUtils.openScreen(activity, NetworkTest.class);
        break;
      default:
        break;
    }

    // Returning false leaves the long click unconsumed, so the view may still run its ordinary
    // click handling on release.
    return false;
  }
}
