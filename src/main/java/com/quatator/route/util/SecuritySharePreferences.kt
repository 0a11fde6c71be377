package com.quatator.route.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's preference file; keys come already hashed (see [Preference]).
 */
class SecuritySharePreferences(context: Context, name: String, mode: Int) :
    SharedPreferences by context.getSharedPreferences(name, mode)
