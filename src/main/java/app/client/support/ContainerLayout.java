/*
 * A LinearLayout that gives the input method a connection borrowed from a detached EditText, so
 * typing targets a view with the configured input type and IME options.
 */
package app.client.support;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class ContainerLayout extends LinearLayout {

    public final int inputType;
    public final int imeOptions;
    public final Context context;

    /**
     * The first context builds the layout itself; context2 is kept only for creating the EditText.
     */
    public ContainerLayout(Context context, int inputType, int imeOptions, Context context2) {
        super(context);
        this.inputType = inputType;
        this.imeOptions = imeOptions;
        this.context = context2;
    }

    @Override
    public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = inputType;
        outAttrs.imeOptions = imeOptions;
        // A new EditText is built on each call, so every input connection edits its own fresh
        // buffer; outAttrs is filled further by the EditText.
        EditText et = new EditText(context);
        et.setRawInputType(inputType);
        et.setImeOptions(imeOptions);
        InputConnection ic = et.onCreateInputConnection(outAttrs);
        return ic;
    }
}
