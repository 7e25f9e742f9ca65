package app.ui;

import android.widget.ImageView;

import com.taldalio.api.NuboParams;

/* Reads the hide-app flag on creation; the value is not used */
public final class MenuHideChecker
{
    public MenuHideChecker(final ImageView view)
    {
        boolean isHidden = NuboParams.getInstance().hideNuboApp;
    }
}
