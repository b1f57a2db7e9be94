/*
 * Builds one TunnelManager over a new Tunnel at app start and exposes it statically.
 */
package net.telvofen.android

import net.telvofen.android.tunnel.Tunnel

class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        tunnelManager = TunnelManager(Tunnel())
    }

    companion object {
        lateinit var tunnelManager: TunnelManager
    }
}
