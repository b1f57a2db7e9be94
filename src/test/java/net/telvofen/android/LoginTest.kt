/*
 * Drives LoginActivity through its form against the local server. Right credentials must store a
 * token that lets the launcher load the list. Wrong ones must show a toast and leave no token.
 */
package net.telvofen.android

import android.content.Intent
import net.telvofen.android.activity.LoginActivity
import net.telvofen.android.util.AccessToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest : ServerTest() {

    /**
     * Starts the login directly by class, not through manifest resolution as start does.
     */
    private fun startLogin() = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup().get()

    @Test
    fun rightCredentialsKeepTheTokenAndTheListThenLoads() {
        val login = startLogin()
        logInThrough(login, "ana@example.com", "ana-secret")
        waitUntil { login.isFinishing }
        assertEquals(3, countryRows(startLauncher()).size)
    }

    @Test
    fun wrongCredentialsShowToastAndKeepNoToken() {
        val login = startLogin()
        logInThrough(login, "ana@example.com", "wrong")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast())
        // Null means no token was saved, since authorizationHeader returns null when none is
        // stored.
        assertNull(AccessToken.authorizationHeader(app))
        assertFalse(login.isFinishing)
    }
}
