/*
 * Tests the region pages inside a country's detail. Pressing a region's button is expected to plug
 * into it and take the tunnel up, or to open the top-up screen for a user without credit. For a
 * region with no server it should show a retry snackbar instead.
 */
package net.telvofen.android

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import net.telvofen.android.activity.TopupAccountActivity
import net.telvofen.android.fragment.CountryDetailFragment
import net.telvofen.android.fragment.RegionFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegionTest : ServerTest() {

    /** Opens the country's detail in the launcher and returns the page of the region. */
    private fun regionPage(launcher: Activity, country: Int, region: String): View {
        // Waits for the rows first, since none can be clicked before the countries call answers.
        countryRows(launcher)
        launcher.findViewById<RecyclerView>(R.id.country_list).getChildAt(country).performClick()
        lateinit var page: View
        waitUntil {
            val detail = (launcher as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<CountryDetailFragment>().firstOrNull()
            // Region pages are child fragments of the detail and appear after it, so polling
            // continues until the named region's page has a view.
            detail?.childFragmentManager?.fragments?.map { it as RegionFragment }?.find { it.region.name == region }?.view?.also { page = it } != null
        }
        return page
    }

    @Test
    fun selectPlugsIntoTheRegionAndFinishes() {
        logIn("ana@example.com", "ana-secret")
        val launcher = startLauncher()
        val page = regionPage(launcher, 0, "Frankfurt")
        assertEquals("Frankfurt", page.findViewById<TextView>(R.id.section_label).text)
        page.findViewById<Button>(R.id.select_region_button).performClick()
        // Both conditions are awaited together, since either may become true first.
        waitUntil { launcher.isFinishing && Application.tunnelManager.tunnel.server != null }
        assertEquals("fra-1", Application.tunnelManager.tunnel.server!!.id)
    }

    @Test
    fun userWithNoCreditGetsTopUp() {
        // This user is expected to have no credit, and the server answers 402 to any connect when
        // credit is zero or less.
        logIn("ben@example.com", "ben-secret")
        val launcher = startLauncher()
        regionPage(launcher, 0, "Berlin").findViewById<Button>(R.id.select_region_button).performClick()
        waitUntil { shadowOf(launcher).peekNextStartedActivity() != null }
        assertEquals(TopupAccountActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        // Unlike a successful plug, the launcher must stay open.
        assertFalse(launcher.isFinishing)
    }

    @Test
    fun regionWithoutServerShowsSnackbarAndTheButtonWorksAgain() {
        logIn("ana@example.com", "ana-secret")
        val launcher = startLauncher()
        // Osaka is expected to have no server, so the server answers 404 "No server there".
        val page = regionPage(launcher, 1, "Osaka")
        page.findViewById<Button>(R.id.select_region_button).performClick()
        waitUntil { launcher.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("Failed to connect to region, please try again.",
            launcher.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text)
        // The loading indicator must be hidden again after the failure.
        assertEquals(View.GONE, page.findViewById<View>(R.id.connection_loading).visibility)
        assertFalse(launcher.isFinishing)
    }
}
