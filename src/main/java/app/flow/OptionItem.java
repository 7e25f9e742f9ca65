package app.flow;

/**
 * A selectable entry: code is the name the spinner shows, label the value that
 * OptionSelectedListener writes into the field, value the entry's key.
 */
public final class OptionItem {
    public String code;
    public String label;
    public String value;
}
