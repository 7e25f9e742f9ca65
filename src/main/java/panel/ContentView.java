/*
 * Contract for a view that displays a bitmap for a window identified by process and window ids,
 * tracks dirty areas and readiness, and carries soft-keyboard input settings.
 */
package panel;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface ContentView {

    void setDirty(Rect rect);

    void setITouchKeyEvent(KeyEventListener listener);

    void recycleBitmap();

    void updateSelection(int selStart, int selEnd);

    void setWndId(int wndId);

    int getInputType();

    String getHint();

    String getActionLabel();

    int getImeOptions();

    boolean getIsReady();

    void drawFrame();

    void setIsReady(boolean bool);

    /**
     * Sets the text, editor attributes, hint, action label and selection range in one call.
     */
    void setupInput(String content, int inputType, int imeOptions,
                    String hint, String actionLabel, int selStart, int selEnd);

    void setNuboWndId(int wndId);

    void setBitmap(Bitmap bitmap);

    void setProcessId(int processId);
}
