/*
 * Contract for a popup that hosts a remote window: it exposes its ids, z-order, container and
 * touch handler, and takes size and id updates. In ClientPopupWindow, show2 builds the content
 * once and the size setters only store values that updateVisibility applies.
 */
package app.lorsatra;

import android.widget.RelativeLayout;

import panel.ContentView;
import panel.KeyEventListener;

public interface PopupWindowHost {

	public abstract int getZOrder();

	public abstract ContentView getTouchHandler();

	public abstract boolean isAttachedToWindow();

	public abstract void dismiss();

	public abstract RelativeLayout getContainer();

	public abstract int getWndId();

	public abstract int getProcessId();

	public abstract byte getType();

	public abstract int getNuboWndId();

	public abstract boolean isVisible();

	public abstract void setHeight(int height);

	public abstract void setWidth(int width);

	public abstract void setWndId(int wndId);

	public abstract void show2(KeyEventListener listener,
			int processId, int wndId, int nuboWndId, boolean floating,
			ContentView parentContentView, int windowFlags);

	public abstract void setZOrder(int zOrder);

	public abstract void updateVisibility(boolean takeFocus);

	public abstract boolean isFloating();
}
