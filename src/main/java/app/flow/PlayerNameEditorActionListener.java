/*
 * Submits the CreatePlayer form when the keyboard's Done action is pressed in the name field,
 * hiding the soft keyboard first.
 */
package app.flow;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.taldalio.login.CreatePlayer;

public final class PlayerNameEditorActionListener implements TextView.OnEditorActionListener {
    public final CreatePlayer player;

    public PlayerNameEditorActionListener(final CreatePlayer player) {
        this.player = player;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_DONE is handled; other actions return false so the default handling
        // runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            CreatePlayer.submitForm(player);
            // Returning true consumes Done, so the editor does not apply its own default action
            // for it.
            return true;
        }
        return false;
    }
}
