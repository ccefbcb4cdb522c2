/*
 * Stand-in for the Google Play downloader library's Helpers: expansion file names and the
 * message for each download state (the app's string resources named state_<state>).
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

public class Helpers {
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The file's place under <external storage>/Android/obb/<package>/. */
    static File getExpansionFile(Context c, String fileName) {
        File root = Environment.getExternalStorageDirectory();
        return new File(root, "Android/obb/" + c.getPackageName() + "/" + fileName);
    }

    /**
     * Found by name at run time, not from the library's fixed ids. A name with no such string
     * gives 0.
     */
    public static int getDownloaderStringResourceIDFromState(Context c, int state) {
        String name = "state_unknown";
        for (Field field : IDownloaderClient.class.getFields()) {
            try {
                if (field.getInt(null) == state) {
                    name = field.getName().toLowerCase(Locale.ROOT);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return c.getResources().getIdentifier(name, "string", c.getPackageName());
    }
}
