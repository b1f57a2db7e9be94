package net.telvofen.android.util

import android.content.Context

/**
 * Keeps the token that the login returned.
 */
object AccessToken {

    private const val PREFERENCES = "access_token"
    private const val TOKEN = "token"

    fun save(context: Context, token: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(TOKEN, token).apply()
    }

    /**
     * "Bearer <token>", or null when there is no token, so that no header is sent and the server
     * answers 401.
     */
    fun authorizationHeader(context: Context): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(TOKEN, null)?.let { "Bearer $it" }
}
