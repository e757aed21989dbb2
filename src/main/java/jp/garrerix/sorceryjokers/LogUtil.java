/*
 * Writes debug messages to the Android log under the tag "avg".
 */
package jp.garrerix.sorceryjokers;

import android.util.Log;

class LogUtil {
    static void log(String message) {
        Log.d("avg", message);
    }
}
