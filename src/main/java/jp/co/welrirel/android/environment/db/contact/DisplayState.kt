/*
 * Constants for display-state events: a listener type name, the bundle key a state is stored
 * under, and five distinct integer states from 0 to 4.
 */
package jp.co.welrirel.android.environment.db.contact

import android.annotation.SuppressLint

class DisplayState {

    companion object {

        const val LISTENER_TYPE = "DisplayState"

        const val BUNDLE_KEY_STATE = "State"

        @SuppressLint("InlinedApi")
        const val STATE_UNKNOWN = 0

        @SuppressLint("InlinedApi")
        const val STATE_OFF = 1

        @SuppressLint("InlinedApi")
        const val STATE_ON = 2

        @SuppressLint("InlinedApi")
        const val STATE_DOZE = 3

        @SuppressLint("InlinedApi")
        const val STATE_DOZE_SUSPEND = 4

    }
}
