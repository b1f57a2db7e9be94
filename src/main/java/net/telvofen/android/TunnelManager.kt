package net.telvofen.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.telvofen.android.network.dto.UserServer
import net.telvofen.android.tunnel.Tunnel

/**
 * Brings the tunnel up to the user's server.
 */
class TunnelManager(val tunnel: Tunnel) {

    /**
     * Runs off the main thread; a failure throws to the caller.
     */
    suspend fun setUserServer(userServer: UserServer, activate: Boolean) = withContext(Dispatchers.IO) {
        if (activate) {
            tunnel.up(userServer.server)
        }
    }
}
