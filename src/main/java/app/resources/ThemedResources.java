/*
 * Resolves color state lists and drawables for a context. On API 23 and up, color lists come
 * straight from the platform. Below that, a cache per context keyed by resource id holds each
 * inflated list with the configuration it was built under. A lookup reuses an entry only while
 * that configuration still matches. Otherwise it inflates XML color resources against the context
 * theme, and falls back to ContextCompat when it skips or fails inflation. Every cache read and
 * write holds cacheLock.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

public abstract class ThemedResources {
    /**
     * One TypedValue per thread, created on first use and reused by getColorStateList. It is
     * touched outside cacheLock, so it must not be shared across threads.
     */
    public static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();
    /**
     * Weak keys let a context's entries go once the context is collected.
     */
    public static final WeakHashMap<Context, SparseArray<ColorStateListEntry>> colorStateListCache = new WeakHashMap<>(0);
    public static final Object cacheLock = new Object();

    public static void cacheColorStateList(Context context, int id, ColorStateList list) {
        synchronized (cacheLock) {
            SparseArray<ColorStateListEntry> entries = colorStateListCache.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                colorStateListCache.put(context, entries);
            }

            // The configuration is stored so a later read can tell the list was built for
            // different resources. SparseArray.append replaces an existing entry for the same id.
            entries.append(id, new ColorStateListEntry(list, context.getResources().getConfiguration()));
        }
    }

    public static ColorStateList getColorStateList(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(id);
        } else {
            synchronized (cacheLock) {
                SparseArray<ColorStateListEntry> entries = colorStateListCache.get(context);
                if (entries != null && entries.size() > 0) {
                    ColorStateListEntry entry = entries.get(id);
                    if (entry != null) {
                        // A configuration change, such as rotation or locale, makes the entry
                        // stale. It is dropped and rebuilt below.
                        if (entry.configuration.equals(context.getResources().getConfiguration())) {
                            return entry.colorStateList;
                        }

                        entries.remove(id);
                    }
                }
            }

            ColorStateList list = null;
            Resources resources = context.getResources();
            TypedValue value;
            if ((value = typedValueCache.get()) == null) {
                value = new TypedValue();
                typedValueCache.set(value);
            }

            // Passing true resolves references, so value.type describes the final value, not an
            // attribute or alias.
            resources.getValue(id, value, true);
            // Plain color values are left to the framework; others are inflated from XML.
            if (value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT) {
                Resources xmlResources = context.getResources();
                XmlResourceParser parser = xmlResources.getXml(id);

                try {
                    list = ColorStateListInflaterCompat.createFromXml(xmlResources, parser, context.getTheme());
                } catch (Exception e) {
                    Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
                } finally {
                    // The parser is closed even when inflation throws.
                    parser.close();
                }
            }

            if (list != null) {
                cacheColorStateList(context, id, list);
                return list;
            } else {
                // This is reached for plain colors and for failed inflation. The result is not
                // cached.
                return ContextCompat.getColorStateList(context, id);
            }
        }
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }
}
