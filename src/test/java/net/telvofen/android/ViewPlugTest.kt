/*
 * Opens plug links as Android would and checks the plug screen. It covers the screen's fields and
 * the toast for an unknown id. It also tests connecting through each kind of target, which takes
 * the tunnel up and opens the plug's URL, and the top-up screen for a user without credit.
 */
package net.telvofen.android

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import net.telvofen.android.activity.TopupAccountActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ViewPlugTest : ServerTest() {

    @Test
    fun linkShowsThePlug() {
        logIn("ana@example.com", "ana-secret")
        val activity = startPlugLink("2")
        // The button is expected to be enabled only once the plug has loaded, so it serves as the
        // load signal.
        waitUntil { activity.findViewById<Button>(R.id.connect_plug_button).isEnabled }
        assertEquals(listOf("Frankfurt shop", "Through the Frankfurt region.", "From Germany", "https://shop.example/de"),
            listOf(R.id.plug_title, R.id.plug_description, R.id.plug_region, R.id.plug_url).map { activity.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun unknownIdShowsFailedToFindPlug() {
        logIn("ana@example.com", "ana-secret")
        val activity = startPlugLink("99")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Failed to find plug", ShadowToast.getTextOfLatestToast())
        // An unknown plug must leave the button disabled, so nothing can be connected.
        assertEquals(false, activity.findViewById<Button>(R.id.connect_plug_button).isEnabled)
    }

    /** Plugs 1 to 4 have a server, a region, a country, and only a countryName. */
    @Test
    fun connectsThroughEachTargetAndOpensTheUrl() {
        logIn("ana@example.com", "ana-secret")
        // Each pair is a plug id and the server id the tunnel must end up on.
        for ((plugId, server) in listOf("1" to "ber-2", "2" to "fra-1", "3" to "sao-1", "4" to "tyo-1")) {
            val activity = startPlugLink(plugId)
            val connect = activity.findViewById<Button>(R.id.connect_plug_button)
            waitUntil { connect.isEnabled }
            connect.performClick()
            // peek leaves the started intent in place, so nextStartedActivity below still returns
            // it.
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(activity.findViewById<TextView>(R.id.plug_url).text, opened.dataString)
            // Every link starts a new activity, but all of them share the one tunnel in
            // Application.tunnelManager, so only the latest server is checked.
            assertEquals(server, Application.tunnelManager.tunnel.server!!.id)
        }
    }

    @Test
    fun userWithNoCreditGetsTopUp() {
        logIn("ben@example.com", "ben-secret")
        val activity = startPlugLink("1")
        val connect = activity.findViewById<Button>(R.id.connect_plug_button)
        waitUntil { connect.isEnabled }
        connect.performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // This user's connect gets 402, so the top-up screen opens instead of the plug's URL.
        assertEquals(TopupAccountActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
