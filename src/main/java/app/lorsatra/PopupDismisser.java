/*
 * Tears down the keyboard height provider that PopupShower created for the dialog. The listener is
 * detached before dismissing, and the dialog's field is cleared so the next show builds a fresh
 * provider.
 */
package app.lorsatra;

import app.client.support2.KeyboardHeightProvider;

public final class PopupDismisser implements Runnable{
		
	public final PanelDialog manager;
	
	public PopupDismisser(PanelDialog manager){
		this.manager = manager;
	}
	
	@Override
	public void run(){
		final KeyboardHeightProvider keyboardHeightProvider = this.manager.keyboardHeightProvider;
		if(keyboardHeightProvider !=null){
			keyboardHeightProvider.listener = null;
			keyboardHeightProvider.dismiss();
			this.manager.keyboardHeightProvider = null;
		}
	}
}
