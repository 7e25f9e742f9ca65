/*
 * Builds a new KeyboardHeightProvider over the dialog's container, with the activity as its
 * listener, and stores it on the dialog for PopupDismisser to tear down. The provider is shown at
 * the origin only when it is not yet showing and its parent view already has a window token, which
 * showAtLocation needs. The dialog window's soft input mode is set to resize in every case.
 */
package app.lorsatra;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.WindowManager;

import com.taldalio.client.NuboClientActivity;

import app.client.support2.KeyboardHeightProvider;

public final class PopupShower implements Runnable{
	
	public final PanelDialog manager;
	
	public PopupShower(PanelDialog manager){
		this.manager = manager;
	}
	
	@Override
	public void run(){
		this.manager.keyboardHeightProvider = new KeyboardHeightProvider(NuboClientActivity.instance,this.manager.container);
		final KeyboardHeightProvider keyboardHeightProvider = this.manager.keyboardHeightProvider;
		keyboardHeightProvider.listener = NuboClientActivity.instance;
		if (!keyboardHeightProvider.isShowing() && keyboardHeightProvider.parentView.getWindowToken() != null) {
			keyboardHeightProvider.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			keyboardHeightProvider.showAtLocation(keyboardHeightProvider.parentView, Gravity.NO_GRAVITY, 0, 0);
		}
		this.manager.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
}
