/*
 * Stand-in for Google Play services' availability check (play-services-base), which cannot run
 * here: the sign-in stand-in plays the part of an installed, current Play services.
 */
package com.google.android.gms.common

import android.content.Context

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
