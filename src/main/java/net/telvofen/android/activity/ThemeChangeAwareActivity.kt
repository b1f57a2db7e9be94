package net.telvofen.android.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the app's activities.
 */
open class ThemeChangeAwareActivity : AppCompatActivity()
