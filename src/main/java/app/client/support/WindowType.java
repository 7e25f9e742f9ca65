/*
 * Window kinds with single-bit byte codes 1, 2 and 4.
 */
package app.client.support;

public enum WindowType {
    ACTIVITY(1),
    DIALOG(2),
    POPUPWINDOW(4);

    public final byte value;
    WindowType(int value) {
        this.value = (byte) value;
    }
}
