/*
 * Shows a list of countries fetched from the TelvoFen service in a swipe-to-refresh RecyclerView,
 * and swaps a CountryDetailFragment into the detail container when a row is tapped. onCreate
 * builds the service from the base URL string. onCreateView then inflates the layout, attaches an
 * adapter backed by the fragment's own countryList, and fetches only when that list is empty.
 * getCountries refills that same list in place and tells the adapter to redraw, so fragment and
 * adapter share one mutable list. A 401 reply opens LoginActivity and finishes the host activity.
 */
package net.telvofen.android.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import net.telvofen.android.R
import net.telvofen.android.activity.LoginActivity
import net.telvofen.android.network.TelvoFenService
import net.telvofen.android.network.dto.Country
import net.telvofen.android.util.AccessToken

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A Fragment representing a list of Countries. Touching an item
 * shows its details in a {@link CountryDetailFragment}.
 */
class CountryListFragment : Fragment() {

    /**
     * A flag to indicate if the fragment is running in two-pane mode.
     */
    private var twoPane: Boolean = false
    private val TAG = "CountryListFragment"
    /**
     * The adapter holds this exact list instance, so it is refilled with clear and addAll rather
     * than reassigned; a new list would leave the adapter showing the old rows.
     */
    private var countryList: ArrayList<Country> = ArrayList<Country>()
    /**
     * Set in onCreate, which runs before onCreateView can call getCountries; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var telvoFenService: TelvoFenService

    /**
     * Binds each Country to a row and routes every tap through one shared listener.
     */
    class SimpleItemRecyclerViewAdapter(private val parentActivity: FragmentActivity, private val values: List<Country>, twoPane: Boolean) :
        RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder>() {

        private val SERVER_SELECT_WORKFLOW = "ServerSelect"

        private val onClickListener: View.OnClickListener

        init {
            // Recovers the tapped Country from the row's tag set in onBindViewHolder. It passes
            // the Country to the detail fragment as the serializable "country" argument and
            // replaces whatever is in detail_container.
            onClickListener = View.OnClickListener { v ->
                val item = v.tag as Country
                val fragment = CountryDetailFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable("country", item)
                    }
                }
                parentActivity.supportFragmentManager.beginTransaction().apply {
                    replace(R.id.detail_container, fragment)
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    // Each tap adds a back stack entry under this name, so Back undoes the
                    // replacement.
                    addToBackStack(SERVER_SELECT_WORKFLOW)
                }.commit()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.country_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = values[position]
            holder.idView.text = item.id
            holder.contentView.text = item.name

            with(holder.itemView) {
                // Reset on every bind because a recycled row view is reused for other positions
                // and would otherwise keep a stale Country.
                tag = item
                setOnClickListener(onClickListener)
            }
        }

        override fun getItemCount() = values.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val idView: TextView = view.findViewById(R.id.id_text)
            val contentView: TextView = view.findViewById(R.id.content)
        }
    }

    fun getCountries(recyclerView: RecyclerView, swipeToRefresh: SwipeRefreshLayout) {
        swipeToRefresh.isRefreshing = true
        // Null when the fragment has no context; the null is passed to the service call unchanged.
        val authorizationHeader = context?.let { AccessToken.authorizationHeader(it) }
        telvoFenService.getTelvoFenCountries(authorizationHeader).enqueue(object: Callback<List<Country>> {
            override fun onFailure(call: Call<List<Country>>, t: Throwable) {
                Log.e(TAG, "Call to TelvoFen Service failed: ", t)
                swipeToRefresh.isRefreshing = false
            }

            override fun onResponse(
                call: Call<List<Country>>,
                response: Response<List<Country>>
            ) {
                // Cleared before branching so the spinner stops for success, 401 and other errors
                // alike.
                swipeToRefresh.isRefreshing = false
                if (response.isSuccessful) {
                    // Throws if a successful response has no body.
                    val serverList = response.body()!!
                    countryList.clear()
                    countryList.addAll(serverList)
                    // Relies on the adapter set in onCreateView, which is null if activity was
                    // null at that point.
                    recyclerView.adapter!!.notifyDataSetChanged()
                } else if (response.code() == 401) {
                    /* Session is over and the user must log in */
                    activity?.also {
                        // This branch does nothing when the fragment is detached, because activity
                        // is then null.
                        val loginIntent = Intent(it, LoginActivity::class.java)
                        startActivity(loginIntent)
                        it.finish()
                    }
                } else {
                    Log.d(TAG, "Failed to retrieve: ${response.errorBody()!!.string()}")
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val telvoFenBaseUrlString = getString(R.string.server_base_url)
        telvoFenService = TelvoFenService.getInstance(telvoFenBaseUrlString)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val rootView = inflater.inflate(R.layout.country_list_fragment, container, false)

        // True only when the inflated layout contains master_detail_wrapper.
        twoPane = rootView.findViewById<View>(R.id.master_detail_wrapper) != null

        val recyclerView: RecyclerView = rootView.findViewById(R.id.country_list)

        val swipeToRefresh: SwipeRefreshLayout = rootView.findViewById(R.id.swipe_to_refresh)

        recyclerView.adapter = activity?.let {
            SimpleItemRecyclerViewAdapter(it, countryList, twoPane)
        }

        swipeToRefresh.setOnRefreshListener { getCountries(recyclerView, swipeToRefresh) }

        // The fragment instance can outlive its view, so a recreated view reuses the rows already
        // loaded instead of fetching again.
        if (countryList.isEmpty()) {
            getCountries(recyclerView, swipeToRefresh)
        }

        return rootView
    }

}
