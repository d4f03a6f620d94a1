/*
 * Integer codes for the state of data exchanged between Windows and Android.
 */
package net.obrirel.escv

object DataStatus {
    const val RECEIVED_FROM_WINDOWS_EMPTY = 0
    const val RECEIVED_FROM_WINDOWS_WITH_DATA = 1
    const val NEW_DATA_IMPORTED_BY_ANDROID = 2
    const val NEW_DATA_SENT_TO_WINDOWS = 3
}
