package net.telvofen.android

import net.telvofen.android.activity.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric against the server that the README's command started: the
 * launcher as Android starts it, the login that its 401 opens, then the launcher again, printing
 * the country rows that it shows. Not in the default test run: mvn test -Dtest=LauncherRun
 */
@RunWith(RobolectricTestRunner::class)
class LauncherRun {

    @Test
    fun run() {
        val launcher = startLauncher()
        waitUntil { launcher.isFinishing }
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        logInThrough(login, "ana@example.com", "ana-secret")
        waitUntil { login.isFinishing }
        countryRows(startLauncher()).forEach(::println)
    }
}
