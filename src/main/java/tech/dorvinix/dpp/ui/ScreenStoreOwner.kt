/*
 * Adapts a given ViewModelStore into a ViewModelStoreOwner.
 */
package tech.dorvinix.dpp.ui

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal class ScreenStoreOwner(override val viewModelStore: ViewModelStore) : ViewModelStoreOwner
