package com.renratia.utils;

import android.content.Context;

/**
 * Looks up the app's resources by name.
 */
public final class ResourceUtil {
    /** Resource type names, as Resources.getIdentifier takes them. */
    public enum DefType { layout, id, bool, integer, string }

    private ResourceUtil() {
    }

    public static int getResourceIdentifier(Context context, String name, DefType type) {
        // Searches the app's own package only. An unknown name gives 0, which is never a valid
        // resource id.
        return context.getResources().getIdentifier(name, type.name(), context.getPackageName());
    }

    public static boolean getResourceBoolean(Context context, String name) {
        // Throws Resources.NotFoundException when no bool resource has this name.
        return context.getResources().getBoolean(getResourceIdentifier(context, name, DefType.bool));
    }
}
