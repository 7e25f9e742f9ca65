package panel;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Implemented by NuboContentView, which crops in setBitmap and notifies the render lock after each
 * draw.
 */
public interface ContentView {

    void setDirty(Rect rect);

    void setITouchKeyEvent(KeyEventListener listener);

    void clear();

    void setSize(int desiredWidth, int desiredHeight);

    void setWndId(int wndId);

    int getInputType();

    String getHint();

    String getActionLabel();

    int getImeOptions();

    boolean getIsReady();

    void refresh();

    void setIsReady(boolean bool);

    void updateInfo(String hint, int imeOptions, int inputType,
                    String actionLabel, String defaultText, int selectionMin, int selectionMax);

    void setNuboWndId(int wndId);

    /**
     * A pending crop size in NuboContentView is applied once here.
     */
    void setBitmap(Bitmap bitmap);

    void setProcessId(int processId);
}
