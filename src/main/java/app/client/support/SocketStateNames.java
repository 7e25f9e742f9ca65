package app.client.support;

/**
 * Names of the gateway socket states (NuboClientActivity.socketState) for log lines.
 */
public final class SocketStateNames {
    private SocketStateNames() {
    }

    /**
     * 0 connecting, 1 connected, 2 closed, 5 reconnect pending; other values are shown by number.
     */
    public static String describe(int state) {
        switch (state) {
            case 0:
                return "CONNECTING";
            case 1:
                return "CONNECTED";
            case 2:
                return "CLOSED";
            case 5:
                return "RECONNECT_PENDING";
            default:
                return "STATE_" + state;
        }
    }
}
