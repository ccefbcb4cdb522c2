/*
 * Stand-in for the APK expansion zip library's APKExpansionSupport: the project's custom
 * expansion folder is the app's external files folder, and its first .obb file (by name) is
 * the custom expansion file.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class APKExpansionSupport {
    public static String getFirstCustomExpansionFile(Context ctx) throws IOException {
        File dir = ctx.getExternalFilesDir(null);
        File[] files = dir == null ? null : dir.listFiles((d, name) -> name.endsWith(".obb"));
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return files[0].getCanonicalPath();
    }
}
