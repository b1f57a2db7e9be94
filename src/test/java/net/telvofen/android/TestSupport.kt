/*
 * Gives the Robolectric tests their shared tools: it starts activities as the manifest resolves
 * them and polls the main looper until Retrofit's callbacks have run. It also reads the country
 * rows and fills the login form. ServerTest runs the local server around each test and can log in
 * directly.
 */
package net.telvofen.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import net.telvofen.android.network.TelvoFenService
import net.telvofen.android.util.AccessToken
import net.telvofen.server.TelvoFenServer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

val baseUrl: String get() = app.getString(R.string.server_base_url)

/** Idles the main looper, where Retrofit's callbacks run, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    // Gives up after ten seconds, so a condition that never holds fails the test instead of
    // hanging it.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        // Runs the queued main-looper tasks, such as response callbacks, then sleeps so the
        // network threads can make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Starts the activity that the manifest gives for the intent, as Android would. */
@Suppress("UNCHECKED_CAST")
fun start(intent: Intent): Activity {
    // Throws if no manifest entry matches the intent, so a missing intent filter fails the test.
    val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
    return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
}

fun startLauncher() = start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName))

/**
 * The link is the server's own plugs/<id> URL, which the manifest is expected to route to the plug
 * screen.
 */
fun startPlugLink(plugId: String) = start(Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl + "plugs/" + plugId)))

/** The rows that the country list shows, once it shows some: "id name" each. */
fun countryRows(activity: Activity): List<String> {
    val list = activity.findViewById<RecyclerView>(R.id.country_list)
    // Waits only for the first rows; the count is what the RecyclerView has laid out.
    waitUntil { list.childCount > 0 }
    return (0 until list.childCount).map {
        val row = list.getChildAt(it)
        row.findViewById<TextView>(R.id.id_text).text.toString() + " " + row.findViewById<TextView>(R.id.content).text
    }
}

fun logInThrough(login: Activity, email: String, password: String) {
    login.findViewById<EditText>(R.id.email).setText(email)
    login.findViewById<EditText>(R.id.password).setText(password)
    login.findViewById<Button>(R.id.login_button).performClick()
}

/** The tests' base: the server replacement on server_base_url's port, started for each test. */
abstract class ServerTest {

    private lateinit var server: TelvoFenServer

    @Before
    fun startServer() {
        server = TelvoFenServer(Uri.parse(baseUrl).port).start()
    }

    @After
    fun stopServer() = server.stop()

    fun logIn(email: String, password: String) {
        // Logs in with a blocking execute on the test thread, bypassing LoginActivity; a rejected
        // login gives a null body and throws here.
        AccessToken.save(app, TelvoFenService.getInstance(baseUrl).login(email, password).execute().body()!!.token)
    }
}
