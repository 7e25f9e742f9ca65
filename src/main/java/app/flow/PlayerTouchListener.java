package app.flow;

import android.view.MotionEvent;
import android.view.View;

import com.taldalio.login.CreatePlayer;

/**
 * Hides the keyboard on any touch of the view.
 */
public final class PlayerTouchListener implements View.OnTouchListener {

    public final CreatePlayer player;

    public PlayerTouchListener(CreatePlayer player) {
        this.player = player;
    }

    // Override the onTouch method from View.OnTouchListener
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Hide the keyboard associated with the player
        CreatePlayer.hideKeyboard(player);

        // Return false to indicate the touch event was not fully handled
        // and should be propagated to other listeners
        return false;
    }
}
