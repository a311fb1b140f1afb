/*
 * Returns the app's private cache directory from the given context.
 */
package com.welvedor.update;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    public static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }
}
