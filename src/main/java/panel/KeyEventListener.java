/*
 * Receives key events tagged with process and window ids, plus keyboard layout notifications.
 */
package panel;

import android.view.KeyEvent;
import android.view.View;

public interface KeyEventListener {
    void handleKeyBoardLayout(View view);

    void handleKeyEvent(int processId, int wndId, KeyEvent event);
}
