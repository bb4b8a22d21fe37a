/*
 * Reads the AppPreferences string array stored under the receiver string as its key.
 */
package app.collector

import settings.AppPreferences

fun String.loadStringArray(): Array<String>? {
    return AppPreferences.getInstance().getStringArray( this )
}
