package app.flow;

/**
 * A selectable entry; only code is read, by OptionSelectedListener.
 */
public final class OptionItem {
    public String code;
    public String label;
    public String value;
}
