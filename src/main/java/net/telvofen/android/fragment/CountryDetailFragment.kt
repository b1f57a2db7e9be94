package net.telvofen.android.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout

import net.telvofen.android.R
import net.telvofen.android.network.dto.Country
import net.telvofen.android.network.dto.Region

/**
 * Child fragment used to display the details of a Country item.
 *
 */
class CountryDetailFragment : Fragment() {

    /**
     * Instance of Country which represents
     * the content the fragment is displaying.
     */
    var item: Country? = null

    /**
     * Initialize the fragment.
     * Show the country name and description.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get the data from the arguments
        arguments?.let {
            if (it.containsKey("country")) {
                // The cast throws if the value is missing, null or of another type.
                item = it.getSerializable("country") as Country

                // Set the country name to the collapsing header
                // and the description to the main view of the content.
                activity?.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)?.also {
                    it.title = item?.name
                }
                activity?.findViewById<TextView>(R.id.country_detail_description)?.also {
                    it.text = item?.description
                }
            }
        }
    }

    /**
     * Initialize the fragment view.
     * Generate the country regions tabs.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.country_detail, container, false)

        // Without a country, the inflated view is returned with no adapter, so no region tabs are
        // shown.
        item?.let {
            // Create the adapter that will return a fragment for each region
            // of the country.
            val pagerAdapter = context?.let { context ->
                RegionsPagerAdapter(context, childFragmentManager, it.regions)
            }

            // Set up the ViewPager with the sections adapter.
            val viewPager: ViewPager = rootView.findViewById(R.id.view_pager)
            viewPager.adapter = pagerAdapter

            val tabs: TabLayout = rootView.findViewById(R.id.tabs)
            tabs.setupWithViewPager(viewPager, true)
        }

        return rootView
    }

    /**
     * Adapter used to generate regions tabs.
     */
    class RegionsPagerAdapter(
        context: Context,
        fm: FragmentManager,
        val regions: List<Region>
    ) : FragmentPagerAdapter(fm) {

        /**
         * An empty region list gives a pager with no pages and no tabs.
         */
        override fun getCount(): Int {
            return regions.size
        }

        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment.
            val region = regions[position]
            return RegionFragment().apply {
                // Each region page receives its Region under the "region" argument key.
                arguments = Bundle().apply {
                    putSerializable("region", region)
                }
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return regions[position].name
        }
    }
}
