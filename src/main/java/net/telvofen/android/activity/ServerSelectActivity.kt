package net.telvofen.android.activity

import android.os.Bundle
import net.telvofen.android.R
import net.telvofen.android.fragment.CountryListFragment

/**
 * The launcher: the country list, whose tapped country's detail replaces it in detail_container.
 */
class ServerSelectActivity : ThemeChangeAwareActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_select)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.detail_container, CountryListFragment()).commit()
        }
    }
}
