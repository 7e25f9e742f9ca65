/*
 * Holder for one list entry's title and text, with a url that stays null unless set.
 */
package app.flow;

public final class LinkItem {
    public String url = null;
    public String title;
    public String text;
}
