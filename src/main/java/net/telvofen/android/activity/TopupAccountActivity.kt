package net.telvofen.android.activity

import android.os.Bundle
import net.telvofen.android.R

/**
 * Stand-in for the top-up screen, opened by a 402: paying is a billing service, which is not
 * rebuilt here. It only says that the account has no credit left.
 */
class TopupAccountActivity : ThemeChangeAwareActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topup_account)
    }
}
