/*
 * Wraps the input method's connection so that editing calls are also sent as commands to the
 * process in activity.softInputProcessId, skipped while there is no connection or the id is 0,
 * before the wrapped connection applies them locally. The composing calls keep
 * holder.keyboardShown and holder.pendingText current. While composing, sendKeyEvent uses them to
 * remove one Hangul jamo at a time from the composing text instead of passing DEL on.
 * mSuppressSelection is set after edits that move the cursor.
 */
package panel;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.taldalio.api.ClientApp;
import com.taldalio.client.NuboClientActivity;

import app.render.OutputStreamManager;

import java.text.Normalizer;

public final class PanelInputConnection extends InputConnectionWrapper {
    public final TextureViewPanel holder;

    public PanelInputConnection(TextureViewPanel holder, InputConnection connection) {
        super(connection, false);
        this.holder = holder;
    }

    /**
     * Sent as command 51 with the text and cursor position, after which the composing state is
     * cleared.
     */
    @Override
    public final boolean commitText(CharSequence text, int newCursorPosition) {
        NuboClientActivity activity = holder.activity;
        String textString = text.toString();
        int processId;
        OutputStreamManager connection = activity.connection;
        processId = activity.softInputProcessId;
        if (connection != null && processId != 0) {
            connection.sendCmd((byte) 51, processId, textString, newCursorPosition);
        }

        this.holder.mSuppressSelection = true;
        // Committing ends the composition, so a later DEL takes the default path.
        this.holder.keyboardShown = false;
        this.holder.pendingText = null;
        return super.commitText(text, newCursorPosition);
    }

    @Override
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        NuboClientActivity activity = holder.activity;
        int processId;
        OutputStreamManager connection = activity.connection;
        processId = activity.softInputProcessId;

        if (connection != null && processId != 0) {
            connection.sendCmd((byte) 52, processId, beforeLength, afterLength);
        }

        this.holder.mSuppressSelection = true;
        return super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public final boolean finishComposingText() {
        this.holder.keyboardShown = false;
        this.holder.pendingText = null;
        NuboClientActivity activity = this.holder.activity;
        if (activity.softInputProcessId != 0) {
            int processId;
            OutputStreamManager connection = activity.connection;
            processId = activity.softInputProcessId;

            if (connection != null && processId != 0) {
                connection.sendCmd((byte) 54, processId);
            }
        }
        return super.finishComposingText();
    }

    @Override
    public final CharSequence getSelectedText(int flags) {
        Editable editable = this.holder.mKbEditText.getEditableText();
        if (editable == null) return null;

        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);

        if (selectionStart > selectionEnd) {
            int temp = selectionStart;
            selectionStart = selectionEnd;
            selectionEnd = temp;
        }

        if (selectionStart == selectionEnd) return null;

        // With GET_TEXT_WITH_STYLES the spanned subsequence is returned, otherwise a plain String.
        if ((flags & InputConnection.GET_TEXT_WITH_STYLES) != 0) {
            return editable.subSequence(selectionStart, selectionEnd);
        } else {
            return TextUtils.substring(editable, selectionStart, selectionEnd);
        }
    }

    @Override
    public final boolean performEditorAction(int actionCode) {
        int processId;
        NuboClientActivity activity = this.holder.activity;
        OutputStreamManager connection = activity.connection;
        processId = activity.softInputProcessId;

        // Sent only to revision 84 and later; true is returned without calling super, so the
        // wrapped connection never receives the action.
        if (connection != null && processId != 0 && ClientApp.getCachedRevision() >= 84) {
            connection.sendCmd((byte) 57, processId, actionCode);
        }

        return true;
    }

    @Override
    public final boolean sendKeyEvent(KeyEvent event) {
        // check delete key for korean
        if (holder.keyboardShown && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            // Only while composing: a DEL down edits pendingText and resends it as composing text,
            // returning false so the key isn't dispatched; a DEL up is swallowed.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                String str = holder.pendingText;
                // A null or empty pendingText lets the DEL fall through to default handling.
                if (str != null && str.length() > 0) {
                    if (str.length() != 0) {
                        if (str.length() != 1) {
                            char lastChar = str.charAt(str.length() - 1);
                            // detect korean char
                            if (lastChar >= '\uac00' && lastChar <= '\ud7af') {
                                // disassembly last Hangul into its consonants and vowels
                                String str2 = Normalizer.normalize(str, Normalizer.Form.NFD);
                                // For example, "가나" decomposes into four jamo; dropping the last
                                // one and recomposing gives "가" followed by the lone initial of
                                // "나".
                                if(str2.length()!=1){
                                    // remove last jamo
                                    str2 = str2.substring(0, str2.length()-1);
                                    // assemble back to Hangul
                                    str2 = Normalizer.normalize(str2, Normalizer.Form.NFC);
                                }
                                else{
                                    str2 = "";
                                }
                                str = str2;
                            }else {
                                //simple delete for other characters
                                str = str.substring(0, str.length() - 1);
                            }
                        }else{
                            // A single-character pendingText becomes an empty composing text.
                            str = "";
                        }
                    }
                    // setComposingText sends command 50 and stores the shorter text, so each
                    // further DEL shrinks it again.
                    setComposingText(str, 1);
                    return false;
                }
            } else {
                return false;
            }
        }

        // default key handling
        holder.mKbEditText.dispatchKeyEvent(event);
        int selectionStart = this.holder.mKbEditText.getSelectionStart();
        String textString = this.holder.mKbEditText.getText().toString();
        NuboClientActivity activity = this.holder.activity;
        OutputStreamManager connection = activity.connection;
        int processId;
        processId = activity.softInputProcessId;
        // Sent as command 56 after the local EditText has already handled the key.
        if (connection != null && processId != 0) {
            connection.sendCmd((byte) 56, processId, event);
        }

        // mSelStart and mSelEnd hold the range last recorded by setComposingRegion; a collapsed
        // range sets mSuppressSelection.
        if (this.holder.mSelStart == this.holder.mSelEnd) {
            this.holder.mSuppressSelection = true;
        }
        return super.sendKeyEvent(event);
    }

    @Override
    public final boolean setComposingRegion(int start, int end) {
        // Records the EditText's current selection before the region changes, for sendKeyEvent to
        // compare.
        int currentStart = this.holder.mKbEditText.getSelectionStart();
        int currentEnd = this.holder.mKbEditText.getSelectionEnd();
        this.holder.mSelStart = currentStart;
        this.holder.mSelEnd = currentEnd;

        NuboClientActivity activity = this.holder.activity;
        OutputStreamManager connection = activity.connection;
        int processId = activity.softInputProcessId;

        if (connection != null && processId != 0) {
            connection.sendCmd((byte) 53, processId, start, end);
        }
        return super.setComposingRegion(start, end);
    }

    @Override
    public final boolean setComposingText(CharSequence text, int newCursorPosition) {
        int processId;
        NuboClientActivity activity = this.holder.activity;
        String textString = text.toString();
        OutputStreamManager connection = activity.connection;
        processId = activity.softInputProcessId;

        if (connection != null && processId != 0) {
            // Sent as command 50; the flags set next make sendKeyEvent treat DEL as a composing
            // edit.
            connection.sendCmd((byte) 50, processId, textString, newCursorPosition);
        }
        this.holder.mSuppressSelection = true;
        this.holder.keyboardShown = true;
        this.holder.pendingText = text.toString();
        return super.setComposingText(text, newCursorPosition);
    }

    @Override
    public final boolean setSelection(int start, int end) {
        NuboClientActivity activity = this.holder.activity;
        OutputStreamManager connection = activity.connection;
        int processId = activity.softInputProcessId;

        if (connection != null && processId != 0) {
            // Sent as command 55 with the new range; the holder's recorded selection isn't updated
            // here.
            connection.sendCmd((byte) 55, processId, start, end);
        }
        return super.setSelection(start, end);
    }
}
