/*
 * Mutable current and last process ids, both starting at -1.
 */
package app.client.support;

public final class ProcessIdHolder {
    public int pid = -1;
    public int lastPid = -1;
}
