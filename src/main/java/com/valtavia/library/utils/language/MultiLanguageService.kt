package com.valtavia.library.utils.language

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Gives a context whose resources use the app's language (the device's default locale). */
object MultiLanguageService {

    @JvmStatic
    fun changeContextLocale(base: Context): Context {
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(Locale.getDefault())
        return base.createConfigurationContext(configuration)
    }
}
