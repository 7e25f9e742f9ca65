/*
 * Abstract TextureView that is its own SurfaceTextureListener, leaving the texture callbacks to
 * subclasses.
 */
package surface;

import android.content.Context;
import android.view.TextureView;

public abstract class BaseTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Creates a new instance
     */
    protected BaseTextureView(Context context) {
        super(context);
    }
}
