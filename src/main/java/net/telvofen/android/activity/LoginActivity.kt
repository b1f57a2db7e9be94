/*
 * Shows an email and password form and posts it to the server's login call. A successful answer
 * stores the returned token through AccessToken and closes the screen. A network failure or a
 * rejected login only shows a toast and leaves the form open for another try.
 */
package net.telvofen.android.activity

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import net.telvofen.android.R
import net.telvofen.android.network.TelvoFenService
import net.telvofen.android.network.dto.Token
import net.telvofen.android.util.AccessToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Opened by every 401: logs the user in, keeps the token and goes back where the user was.
 */
class LoginActivity : ThemeChangeAwareActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val email = findViewById<EditText>(R.id.email)
        val password = findViewById<EditText>(R.id.password)
        // Reuses the cached service for the configured base URL, so each login click shares one
        // Retrofit client.
        val telvoFenService = TelvoFenService.getInstance(getString(R.string.server_base_url))
        findViewById<Button>(R.id.login_button).setOnClickListener {
            // The call is queued asynchronously, and getInstance makes its callbacks run on the
            // main thread, so they can show toasts and finish the activity.
            telvoFenService.login(email.text.toString(), password.text.toString()).enqueue(object : Callback<Token> {
                // Reached only when no HTTP answer arrives; a 401 goes to onResponse instead.
                override fun onFailure(call: Call<Token>, t: Throwable) {
                    Log.e(TAG, "Call to TelvoFen Service failed: ", t)
                    Toast.makeText(this@LoginActivity, "Failed to login", Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call<Token>, response: Response<Token>) {
                    if (response.isSuccessful) {
                        // isSuccessful means a 2xx code, so a body is expected; the token is saved
                        // before finish.
                        AccessToken.save(this@LoginActivity, response.body()!!.token)
                        finish()
                    } else {
                        // Any non-2xx code lands here, not only 401, and no token is saved.
                        Toast.makeText(this@LoginActivity, "Wrong email or password", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    companion object {
        private const val TAG = "TelvoFen/LoginActivity"
    }
}
