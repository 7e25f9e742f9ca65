/*
 * Runnable that shows the owner's ping outcome on pingLabel. A non-empty pingResult is displayed
 * and then cleared for the next run; an empty one shows "host un-reachable". The label is then set
 * to white and re-enabled.
 */
package app.client.support;

import com.taldalio.login.R;

public final class HostStatusUpdater implements Runnable {
    public final PingTask owner;

    public HostStatusUpdater(PingTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (!owner.activity.pingResult.isEmpty()) {
            owner.activity.pingLabel.setText(owner.activity.pingResult);
            owner.activity.pingResult = "";
        } else {
            owner.activity.pingLabel.setText("host un-reachable");
        }
        owner.activity.pingLabel.setBackgroundColor(owner.activity.getResources().getColor(R.color.whiteColor));
        owner.activity.pingLabel.setEnabled(true);
    }
}
