/*
 * Loads a drawable from a named file in the app's private files folder, returning null when that
 * file does not exist.
 */
package com.solletia.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;

public class Util {

    // the image file of that name in the app's files folder, null when missing
    public static Drawable getDrawableByName(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        return file.exists() ? Drawable.createFromPath(file.getPath()) : null;
    }
}
