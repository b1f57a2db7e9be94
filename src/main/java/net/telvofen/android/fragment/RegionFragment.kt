/*
 * Lets the user pick a region and asks the backend to attach the account to it, then passes the
 * returned server to the app's tunnel manager. The region arrives as a fragment argument in
 * onCreate and is pushed into a RegionViewModel, whose text and buttonText LiveData set the header
 * and button labels. onCreate must run before onCreateView, because the click handler reads region
 * and telvoFenService, which are only set there. The reply decides the next step: store the server
 * and close the host activity, open top-up on 402, open login on 401, or show an error snackbar.
 */
package net.telvofen.android.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.launch

import net.telvofen.android.Application
import net.telvofen.android.R
import net.telvofen.android.activity.LoginActivity
import net.telvofen.android.activity.TopupAccountActivity
import net.telvofen.android.network.TelvoFenService
import net.telvofen.android.network.dto.Region
import net.telvofen.android.network.dto.UserServer
import net.telvofen.android.util.AccessToken
import net.telvofen.android.viewmodel.RegionViewModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows a region and plugs the user into it when the select button is pressed.
 */
@Suppress("DEPRECATION")
class RegionFragment : Fragment() {

    private lateinit var regionViewModel: RegionViewModel
    /**
     * Built from the server_base_url string resource in onCreate and uninitialized before that.
     */
    lateinit var telvoFenService: TelvoFenService
    /**
     * Only the region's name is sent with the plug-in request.
     */
    lateinit var region: Region
    private val TAG = "RegionFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be created with a Serializable Region under the key region; if the
        // argument is absent, the cast fails and onCreate throws.
        region = arguments?.getSerializable("region") as Region
        regionViewModel = ViewModelProvider(this).get(RegionViewModel::class.java)
        // Seeds the view model with the region before the observers in onCreateView subscribe.
        regionViewModel._region.value = region
        val url = getString(R.string.server_base_url)
        telvoFenService = TelvoFenService.getInstance(url)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_region, container, false)
        val textViewHeader: TextView = root.findViewById(R.id.section_label)
        val buttonViewSelect: Button = root.findViewById(R.id.select_region_button)
        val progressBar = root.findViewById<ProgressBar>(R.id.connection_loading)

        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed even
        // if the fragment instance survives.
        regionViewModel.text.observe(viewLifecycleOwner, Observer {
            textViewHeader.text = it
        })
        regionViewModel.buttonText.observe(viewLifecycleOwner, Observer {
            buttonViewSelect.text = it
        })

        buttonViewSelect.setOnClickListener {
            synchronized(this) {
                // The progress bar doubles as an in-flight flag: a tap only sends a request while
                // the bar is GONE, so extra taps during a pending call are ignored until a
                // callback hides it again.
                if (progressBar.visibility == View.GONE) {
                    progressBar.visibility = View.VISIBLE
                    // The Authorization header is built from the stored access token only while a
                    // context is attached; otherwise null is passed.
                    telvoFenService.plugIntoRegion(
                        context?.let { c -> AccessToken.authorizationHeader(c) },
                        region.name
                    ).enqueue(object : Callback<UserServer?> {
                        // Transport errors are only logged, and hiding the spinner re-enables the
                        // button; the user sees no message.
                        override fun onFailure(call: Call<UserServer?>, t: Throwable) {
                            Log.e(TAG, "Call to TelvoFen Service failed: ", t)
                            progressBar.visibility = View.GONE
                        }

                        override fun onResponse(
                            call: Call<UserServer?>,
                            response: Response<UserServer?>
                        ) {
                            Log.d(TAG, "Request succeeded: ${response.isSuccessful}")
                            // The spinner is hidden before any branch, so every response re-arms
                            // the select button.
                            progressBar.visibility = View.GONE
                            if (response.isSuccessful) {
                                val userServer = response.body()
                                activity?.apply {
                                    // A successful status with an empty body is still treated as a
                                    // failure.
                                    if (userServer == null) {
                                        Toast.makeText(
                                            context,
                                            "Failed to plug into server",
                                            Toast.LENGTH_SHORT
                                        )
                                            .show()
                                    } else {
                                        // setUserServer runs in the fragment's lifecycleScope, and
                                        // any exception it throws is caught here and shown as a
                                        // toast instead of crashing.
                                        this@RegionFragment.lifecycleScope.launch {
                                            try {
                                                Application.tunnelManager.setUserServer(userServer, true)
                                            } catch (err: Exception) {
                                                Toast.makeText(
                                                    this@apply,
                                                    "Failed to plug into server",
                                                    Toast.LENGTH_SHORT
                                                )
                                                    .show()
                                                Log.e(
                                                    TAG,
                                                    "Failed to set UserServer as Tunnel: ",
                                                    err
                                                )
                                            }
                                        }
                                    }
                                    // The host activity is finished after every successful status,
                                    // whether the body was null or the launched coroutine is still
                                    // running.
                                    finish()
                                }
                            } else {
                                // On 402 the top-up screen opens and this activity stays, so the
                                // user can return and try again.
                                if (response.code() == 402) {
                                    activity?.apply {
                                        val intent = Intent(
                                            activity,
                                            TopupAccountActivity::class.java
                                        )
                                        this@RegionFragment.startActivity(intent)
                                    }
                                } else if (response.code() == 401) {
                                    // On 401 the token was refused, so login is opened and this
                                    // activity is closed.
                                    activity?.apply {
                                        val intent = Intent(
                                            activity,
                                            LoginActivity::class.java
                                        )
                                        this@RegionFragment.startActivity(intent)
                                        finish()
                                    }
                                } else {
                                    // Any other status logs the error body and shows a snackbar on
                                    // this fragment's root view, leaving the button usable for a
                                    // retry.
                                    Log.e(
                                        TAG,
                                        "Failed to retrieve: ${response.errorBody()!!
                                            .string()}"
                                    )
                                    Snackbar.make(
                                        root,
                                        "Failed to connect to region, please try again.",
                                        Snackbar.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    })
                }
            }
        }
        return root
    }
}
