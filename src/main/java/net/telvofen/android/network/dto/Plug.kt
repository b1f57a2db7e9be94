package net.telvofen.android.network.dto

/**
 * A shared plug. Its connect target is the most specific of server, region, country and
 * countryName that it has.
 */
data class Plug(
    val title: String,
    val description: String,
    val url: String,
    val countryName: String?,
    val server: Server?,
    val region: Region?,
    val country: Country?
)
