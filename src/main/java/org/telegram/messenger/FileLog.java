/*
 * Writes error messages to Android's log under one fixed tag.
 */
package org.telegram.messenger;

import android.util.Log;

public class FileLog {
    public static void e(String message) {
        Log.e("xgram", message);
    }
}
