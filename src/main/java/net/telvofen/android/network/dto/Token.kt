package net.telvofen.android.network.dto

/**
 * What the login returns.
 */
data class Token(val token: String)
