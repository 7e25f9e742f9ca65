/*
 * LinearLayout whose input connections carry a fixed input type and IME options. It writes both
 * into the EditorInfo and returns the connection of a fresh EditText configured the same way.
 */
package app.client.support;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class InputLinearLayout extends LinearLayout {

    public final int inputType;
    public final int imeOptions;
    /**
     * Used to build that EditText; the first constructor context goes to the layout itself.
     */
    public final Context context;

    public InputLinearLayout(Context context, int inputType, int imeOptions, Context context2) {
        super(context);
        this.inputType = inputType;
        this.imeOptions = imeOptions;
        this.context = context2;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = this.inputType;
        outAttrs.imeOptions = this.imeOptions;
        EditText edittext = new EditText(this.context);
        edittext.setRawInputType(this.inputType);
        edittext.setImeOptions(this.imeOptions);
        return edittext.onCreateInputConnection(outAttrs);
    }
}
