/*
 * Checks the launcher's country list against the local server. It covers the rows shown once
 * logged in, the redirect to login when there is no token, and a tapped country's detail with its
 * region tabs, which Back closes again.
 */
package net.telvofen.android

import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import net.telvofen.android.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CountryListTest : ServerTest() {

    @Test
    fun listsTheServersCountries() {
        // logIn stores a token straight from the service, so the launcher starts already
        // authorized.
        logIn("ana@example.com", "ana-secret")
        // Rows read "id name", in the order that the server lists them.
        assertEquals(listOf("de Germany", "jp Japan", "br Brazil"), countryRows(startLauncher()))
    }

    @Test
    fun withoutTokenOpensLoginAndFinishes() {
        val launcher = startLauncher()
        // Without a token the server answers 401, so the launcher is expected to open the login
        // and finish itself.
        waitUntil { launcher.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun tappingACountryShowsItsDetailAndBackShowsTheList() {
        logIn("ana@example.com", "ana-secret")
        val launcher = startLauncher()
        countryRows(launcher)
        // Index 1 is the second row, Japan in the order asserted above.
        launcher.findViewById<RecyclerView>(R.id.country_list).getChildAt(1).performClick()
        waitUntil { launcher.findViewById<TabLayout>(R.id.tabs) != null }
        assertEquals("Japan", launcher.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title)
        assertEquals("Servers in Tokyo; Osaka is coming.", launcher.findViewById<TextView>(R.id.country_detail_description).text)
        val tabs = launcher.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Tokyo", "Osaka"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        launcher.onBackPressed()
        // Back is expected to pop only the detail and show the list again, not close the launcher.
        waitUntil { launcher.findViewById<TabLayout>(R.id.tabs) == null }
        assertTrue(launcher.findViewById<RecyclerView>(R.id.country_list).isShown)
    }
}
