/*
 * A server; its id is what connectToServer sends.
 */
package net.telvofen.android.network.dto

data class Server(val id: String, val domainName: String)
