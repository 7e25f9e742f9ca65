package app.ui;

/**
 * Owner of the notification list that the notification panel reports to. The panel casts it back
 * to MenuListBinder to reach the activity, the adapter and the list view.
 */
public interface MenuCallback {
}
