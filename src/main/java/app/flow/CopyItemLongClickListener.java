/*
 * Long-click handler for the AboutDevice list. The clicked position indexes the screen's items
 * list directly, so that list must stay in step with the rows the list view shows.
 */
package app.flow;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;

import com.taldalio.login.AboutDevice;

// Copies the text of the long-clicked item to the clipboard
public final class CopyItemLongClickListener implements AdapterView.OnItemLongClickListener {

    public final AboutDevice device;

    public CopyItemLongClickListener(final AboutDevice device) {
        this.device = device;
    }

    @Override
    public final boolean onItemLongClick(final AdapterView<?> parent, final View v, final int pos, final long id) {
        // The label "text" only describes the clip; pasting uses the item's text.
        final ClipData downloadLinkClip = ClipData.newPlainText("text", device.items.get(pos).text);
        final ClipboardManager clipboard = (ClipboardManager) device.getSystemService(device.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(downloadLinkClip);
        // Returning true marks the long click as consumed.
        return true;
    }
}
