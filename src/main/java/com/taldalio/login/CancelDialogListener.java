/*
 * Dialog button listener that only dismisses the dialog; the frame-rate confirmation dialog uses
 * it as its cancel action.
 */
package com.taldalio.login;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener
{
  @Override
  public final void onClick(DialogInterface dialogInterface, int which) {
    dialogInterface.dismiss();
  }
}
