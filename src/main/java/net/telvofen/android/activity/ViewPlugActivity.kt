/*
 * Shows the plug named by the last path segment of the launching intent's URI, loads its details
 * from the service and lets the user connect through it. onCreate sets up the connect button's
 * listener before it starts the viewPlug request. The listener does nothing until that request
 * stores a plug, and the button is enabled once the request succeeds. A click picks the most
 * specific target the plug carries: server, then region, then country, then countryName. All four
 * connection requests end in handleConnectionResponse, which sets the tunnel's user server and
 * opens the plug URL, or sends the user to top-up on 402 or to login on 401. The swipe-refresh
 * spinner acts as a busy indicator: it is turned on before each request and off in each callback.
 */
package net.telvofen.android.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.launch
import net.telvofen.android.Application
import net.telvofen.android.R
import net.telvofen.android.network.TelvoFenService
import net.telvofen.android.network.dto.Plug
import net.telvofen.android.network.dto.UserServer
import net.telvofen.android.util.AccessToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ViewPlugActivity : ThemeChangeAwareActivity() {

    /**
     * Assigned in onCreate before any request is made, so the callbacks can use it without a
     * check.
     */
    private lateinit var telvoFenService: TelvoFenService

    /**
     * Stays null until viewPlug succeeds. It becomes null again if a successful response has no
     * body. Both the click listener and handleConnectionResponse read it.
     */
    private var plug: Plug? = null

    private var swipeToRefresh: SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_plug)
        // For a URI ending in /plug/abc123, plugId is "abc123". It is null when the intent has no
        // data or the path has no segments.
        val uri = intent.data
        val plugId = uri?.lastPathSegment
        telvoFenService = TelvoFenService.getInstance(getString(R.string.server_base_url))
        swipeToRefresh = findViewById(R.id.swipe_to_refresh)
        val connectButton = findViewById<Button>(R.id.connect_plug_button)
        // Without an id, no listener is attached and no request is sent, so the screen stays
        // empty.
        if (plugId != null) {
            swipeToRefresh?.isRefreshing = true
            connectButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // A local copy lets Kotlin smart-cast the mutable property and keeps one plug
                    // for the whole click, even if the property changes later.
                    val localPlug = plug
                    if (localPlug != null) {
                        // Only the first non-null target is used, so a plug with both a server and
                        // a region connects to the server.
                        if (localPlug.server != null) {
                            val server = localPlug.server
                            Log.d(TAG, "Connect to server: " + server.domainName)
                            swipeToRefresh?.isRefreshing = true
                            // The server is addressed by its id, while region and country are
                            // addressed by name.
                            telvoFenService.connectToServer(AccessToken.authorizationHeader(this@ViewPlugActivity), server.id).enqueue(object : Callback<UserServer> {
                                override fun onFailure(call: Call<UserServer>, t: Throwable) {
                                    Log.e(TAG, "Call to TelvoFen Service failed: ", t)
                                    swipeToRefresh?.isRefreshing = false
                                }

                                override fun onResponse(call: Call<UserServer>, response: Response<UserServer>) {
                                    handleConnectionResponse(response)
                                }
                            })
                        } else if (localPlug.region != null) {
                            val region = localPlug.region
                            Log.d(TAG, "Connect to region: " + region.name)
                            swipeToRefresh?.isRefreshing = true
                            telvoFenService.plugIntoRegion(AccessToken.authorizationHeader(this@ViewPlugActivity), region.name).enqueue(object : Callback<UserServer> {
                                override fun onFailure(call: Call<UserServer>, t: Throwable) {
                                    Log.e(TAG, "Call to TelvoFen Service failed: ", t)
                                    swipeToRefresh?.isRefreshing = false
                                }

                                override fun onResponse(call: Call<UserServer>, response: Response<UserServer>) {
                                    handleConnectionResponse(response)
                                }
                            })
                        } else if (localPlug.country != null) {
                            val country = localPlug.country
                            Log.d(TAG, "Connect to country: " + country.name)
                            swipeToRefresh?.isRefreshing = true
                            telvoFenService.connectToCountry(AccessToken.authorizationHeader(this@ViewPlugActivity), country.name).enqueue(object : Callback<UserServer> {
                                override fun onFailure(call: Call<UserServer>, t: Throwable) {
                                    Log.e(TAG, "Call to TelvoFen Service failed: ", t)
                                    swipeToRefresh?.isRefreshing = false
                                }

                                override fun onResponse(call: Call<UserServer>, response: Response<UserServer>) {
                                    handleConnectionResponse(response)
                                }
                            })
                        } else {
                            Log.d(TAG, "Can't connect to region")
                            swipeToRefresh?.isRefreshing = true
                            // Reached only when server, region and country are all null.
                            // countryName must then be non-null, because the !! assertion throws
                            // otherwise.
                            telvoFenService.connectToCountry(AccessToken.authorizationHeader(this@ViewPlugActivity), localPlug.countryName!!).enqueue(object : Callback<UserServer> {
                                override fun onFailure(call: Call<UserServer>, t: Throwable) {
                                    Log.e(TAG, "Call to TelvoFen Service failed: ", t)
                                    swipeToRefresh?.isRefreshing = false
                                }

                                override fun onResponse(call: Call<UserServer>, response: Response<UserServer>) {
                                    handleConnectionResponse(response)
                                }
                            })
                        }
                    }
                }
            })
            // Runs at the same time as setup. Its callbacks run on the main thread, so they can
            // touch views directly.
            telvoFenService.viewPlug(AccessToken.authorizationHeader(this), plugId).enqueue(object : Callback<Plug> {
                override fun onFailure(call: Call<Plug>, t: Throwable) {
                    Log.e(TAG, "Call to TelvoFen Service failed: ", t)
                    Toast.makeText(this@ViewPlugActivity, "Failed to logout", Toast.LENGTH_SHORT).show()
                    swipeToRefresh?.isRefreshing = false
                }

                override fun onResponse(call: Call<Plug>, response: Response<Plug>) {
                    // The spinner is stopped first, so it stops on both the success and the error
                    // branch.
                    swipeToRefresh?.isRefreshing = false
                    if (response.isSuccessful) {
                        // Stored before the views are filled, because the connect listener and
                        // handleConnectionResponse read this field later.
                        plug = response.body()
                        val plugTitle = findViewById<TextView>(R.id.plug_title)
                        plugTitle.text = plug?.title
                        val plugDescription = findViewById<TextView>(R.id.plug_description)
                        plugDescription.text = plug?.description
                        val plugRegion = findViewById<TextView>(R.id.plug_region)
                        // A countryName of X is shown as "From X".
                        plugRegion.text = "From " + plug?.countryName
                        val plugUrl = findViewById<TextView>(R.id.plug_url)
                        plugUrl.text = plug?.url
                        // Enabled only after plug is set, so a click always has a loaded plug to
                        // work with.
                        connectButton.isEnabled = true
                    } else {
                        Toast.makeText(this@ViewPlugActivity, "Failed to find plug", Toast.LENGTH_SHORT).show()
                        Log.e(TAG, response.message())
                    }
                }
            })
        } else {
            Log.d(TAG, "We don't have a plugId")
        }
    }

    /**
     * Shared final step for all four connection callbacks. It stops the spinner and then branches
     * on the status code.
     */
    fun handleConnectionResponse(response: Response<UserServer>) {
        Log.d(TAG, "Request succeeded: " + response.isSuccessful)
        swipeToRefresh?.isRefreshing = false
        if (response.isSuccessful) {
            // A successful response is assumed to carry a body; the !! assertion throws if it does
            // not.
            val userServer = response.body()!!
            Log.d(TAG, "UserServer: " + userServer)
            // Launched in lifecycleScope, so the work is cancelled if the activity is destroyed.
            lifecycleScope.launch {
                try {
                    // The URL is opened only after this call returns. If it throws, the catch
                    // below shows a toast and nothing is opened.
                    Application.tunnelManager.setUserServer(userServer, true)
                    val localPlug = plug
                    if (localPlug != null) {
                        val openUrl = Intent(Intent.ACTION_VIEW)
                        // The plug's url is parsed as given and handed to whatever app handles
                        // ACTION_VIEW for it.
                        openUrl.data = Uri.parse(localPlug.url)
                        try {
                            startActivity(openUrl)
                        } catch (e: ActivityNotFoundException) {
                            // No app can open the plug URL; nothing else to do
                        }
                    }
                } catch (e: Exception) {
                    Toast.makeText(this@ViewPlugActivity, "Failed to plug into server :(", Toast.LENGTH_SHORT).show()
                    Log.e(TAG, "Failed to set UserServer as Tunnel: ", e)
                }
            }
        } else if (response.code() == 402) {
            val topUpIntent = Intent(this, TopupAccountActivity::class.java)
            startActivity(topUpIntent)
        } else if (response.code() == 401) {
            val loginIntent = Intent(this, LoginActivity::class.java)
            startActivity(loginIntent)
        } else {
            // Every other failure logs the error body and shows a toast; the user stays on this
            // screen.
            Log.e(TAG, "Failed to retrieve: " + response.errorBody()!!.string())
            Toast.makeText(this, "Failed to plug into server", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Log tag shared by every log call in this class.
         */
        private const val TAG = "TelvoFen/ViewPlugActivity"
    }
}
