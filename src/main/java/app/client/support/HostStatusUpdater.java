package app.client.support;

import com.taldalio.login.R;

public final class HostStatusUpdater implements Runnable {
    public final PingTask owner;

    public HostStatusUpdater(PingTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Shows the ping result once, then clears it; an empty result means no reply.
        if (!owner.activity.pingResult.isEmpty()) {
            owner.activity.label2.setText(owner.activity.pingResult);
            owner.activity.pingResult = "";
        } else {
            owner.activity.label2.setText("host un-reachable");
        }
        owner.activity.label2.setBackgroundColor(owner.activity.getResources().getColor(R.color.whiteColor));
        owner.activity.label2.setEnabled(true);
    }
}
