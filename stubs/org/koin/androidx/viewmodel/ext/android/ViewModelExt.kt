// Stand-in for Koin 1.x's viewModel() (see org.koin.core.Koin): the view model comes from Koin
// through the owner's ViewModelProvider, so it lives and is cleared with the owner.
package org.koin.androidx.viewmodel.ext.android

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.core.Koin

inline fun <reified T : ViewModel> LifecycleOwner.viewModel(): Lazy<T> = lazy {
    ViewModelProvider(this as ViewModelStoreOwner, object : ViewModelProvider.Factory {
        override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = Koin.started.get(modelClass)
    }).get(T::class.java)
}
