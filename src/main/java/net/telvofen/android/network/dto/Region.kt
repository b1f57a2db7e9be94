/*
 * A region known by its name, which plugIntoRegion sends.
 */
package net.telvofen.android.network.dto

import java.io.Serializable

data class Region(val name: String) : Serializable
