/*
 * Returns the activity's default ViewModel factory each time it is invoked, wrapped as a function
 * object.
 */
package com.drarevo.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class DefaultViewModelFactory(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
