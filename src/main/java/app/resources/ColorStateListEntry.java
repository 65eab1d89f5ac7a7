package app.resources;

import android.content.res.ColorStateList;
import android.content.res.Configuration;

/**
 * A cached color state list with the configuration it was inflated under.
 */
public final class ColorStateListEntry {
    /**
     * Both fields are final, so a changed configuration needs a new entry.
     */
    public final ColorStateList colorStateList;
    public final Configuration configuration;

    public ColorStateListEntry(ColorStateList colorStateList, Configuration configuration) {
        this.colorStateList = colorStateList;
        this.configuration = configuration;
    }
}
