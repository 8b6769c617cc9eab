/*
 * Builds an AppViewModel on each invoke from a fresh ViewModelStore and the application-wide
 * AndroidViewModelFactory, so calls do not share one stored instance.
 */
package com.telnotra.rypeilian.app

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import util.AppGlobals
import viewmodel.AppViewModel

internal object ViewModelInitializer : () -> AppViewModel {
    override operator fun invoke(): AppViewModel {
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(AppGlobals.getApplication())
        return ViewModelProvider(ViewModelStore(), factory).get(AppViewModel::class.java)
    }

}
