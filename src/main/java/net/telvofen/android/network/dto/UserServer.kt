package net.telvofen.android.network.dto

/**
 * What a connect returns: the server given to this user.
 */
data class UserServer(val server: Server)
