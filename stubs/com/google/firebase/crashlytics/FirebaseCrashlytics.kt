// Stand-in for Firebase Crashlytics, whose client needs the app's own Firebase project and
// Google's servers: messages and exceptions go to the Android log instead.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun log(message: String) {
        Log.w(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        Log.e(TAG, "Recorded exception", throwable)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        /**
         * Never throws here; Crashlytics needs an initialized default FirebaseApp.
         */
        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
