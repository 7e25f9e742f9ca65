package panel;

import android.view.View;

/**
 * Registered on a ContentView through setITouchKeyEvent.
 */
public interface KeyEventListener {
    void handleKeyBoardLayout(View view);
}
