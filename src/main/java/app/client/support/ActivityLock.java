/*
 * Empty final class: instances carry no state, only identity.
 */
package app.client.support;

public final class ActivityLock {
}
