/*
 * A country with its regions; Serializable, which needs Region Serializable too.
 */
package net.telvofen.android.network.dto

import java.io.Serializable

data class Country(val id: String, val name: String, val description: String, val regions: List<Region>) : Serializable
