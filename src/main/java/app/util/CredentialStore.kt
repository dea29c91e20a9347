/*
 * Wraps one private preferences file that holds the login values under keys the caller chooses.
 * getInstance and KEYS.forContext both reach that same file.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The login e-mail and password kept on the device (private app preferences) so that a login can
 * be repeated.
 */
class CredentialStore private constructor(private val prefs: SharedPreferences) {

    fun put(key: String, value: String?) {
        // apply writes in the background, and a null value removes the key, as SharedPreferences
        // does.
        prefs.edit().putString(key, value).apply()
    }

    fun putString(key: String, value: String?) = put(key, value)

    fun getString(key: String): String? = prefs.getString(key, null)

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    // The stored keys, reached through a context.
    object KEYS {
        fun forContext(context: Context): CredentialStore = getInstance(context)
    }

    companion object {
        private const val PREFS_NAME = "credential_store"

        /**
         * Each call makes a new wrapper, but all of them share the same file. Using the
         * application context keeps no activity alive.
         */
        @JvmStatic
        fun getInstance(context: Context): CredentialStore =
            CredentialStore(context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
    }
}
