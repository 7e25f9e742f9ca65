/*
 * Closes the dialog it is attached to, whichever button was pressed.
 */
package com.taldalio.login;

import android.content.DialogInterface;

public final class DismissDialogClickListener implements DialogInterface.OnClickListener {

	public DismissDialogClickListener() {}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
