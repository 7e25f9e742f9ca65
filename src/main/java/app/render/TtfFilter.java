/*
 * Accepts file names ending in .ttf, ignoring case, when listing a directory.
 */
package app.render;

import java.io.File;
import java.io.FilenameFilter;

public final class TtfFilter implements FilenameFilter
{
    @Override
    public final boolean accept(final File dir, final String name) {
        return name.toLowerCase().endsWith(".ttf");
    }
}
