package app.fonts;

/**
 * A font the client can draw with: its family name and Typeface style (Typeface.NORMAL, BOLD,
 * ITALIC or BOLD_ITALIC), as the paint reader selects system fonts. Sent as an array with
 * EventOutputStream.writeTypefaceEntries.
 */
public final class FontInfo {
    public final String family;
    public final int style;

    public FontInfo(String family, int style) {
        this.family = family;
        this.style = style;
    }
}
