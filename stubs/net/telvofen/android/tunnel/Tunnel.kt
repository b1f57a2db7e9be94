package net.telvofen.android.tunnel

import net.telvofen.android.network.dto.Server

/**
 * Stand-in for the device's VPN tunnel, which can't run here: taking it up to a server only
 * records which server is up.
 */
class Tunnel {

    var server: Server? = null
        private set

    fun up(server: Server) {
        this.server = server
    }
}
