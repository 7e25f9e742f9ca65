/*
 * An EditText that always reports itself as a text editor, so input methods can attach to it.
 */
package panel;

import android.content.Context;
import android.widget.EditText;

public final class InputEditText extends EditText {

    public InputEditText(Context context) {
        super(context);
    }

    @Override public final boolean onCheckIsTextEditor() {
        return true;
    }

}
