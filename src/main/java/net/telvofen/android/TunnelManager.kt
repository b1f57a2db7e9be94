package net.telvofen.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.telvofen.android.network.dto.UserServer
import net.telvofen.android.tunnel.Tunnel

/**
 * Keeps the user's server as the tunnel's, and brings the tunnel up to it.
 */
class TunnelManager(val tunnel: Tunnel) {

    var userServer: UserServer? = null
        private set

    /**
     * Runs off the main thread; a failure throws to the caller.
     */
    suspend fun setUserServer(userServer: UserServer, activate: Boolean) = withContext(Dispatchers.IO) {
        this@TunnelManager.userServer = userServer
        if (activate) {
            tunnel.up(userServer.server)
        }
    }
}
