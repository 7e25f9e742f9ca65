/*
 * Runs on the UI thread for ClientPopupWindow.popupWindowUpdate: it scales the staged geometry by
 * display density, calls PopupWindow.update, then notifies the waiting caller.
 */
package app.lorsatra;

import com.taldalio.client.NuboClientActivity;

public final class PopupUpdater implements Runnable{

	public final ClientPopupWindow popup;
	
	
	public PopupUpdater(ClientPopupWindow popup){
		this.popup = popup;
	}
	
	@Override
	public synchronized void run(){
		// Each value is multiplied by density and truncated, e.g. x 10 at density 1.5 gives 15 and
		// x 11 gives 16.
		popup.self.update((int) (popup.popupX * NuboClientActivity.density), (int) (popup.popupY * NuboClientActivity.density), (int) (popup.popupWidth * NuboClientActivity.density), (int) (popup.popupHeight * NuboClientActivity.density), popup.updateFlag);
		// notify needs this monitor, which the synchronized method already holds.
		this.notify();
	}
}
