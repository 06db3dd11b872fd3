package com.elradex.wallpapersbase.core.extensions

import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty

/**
 * Reads a string from the fragment's arguments when the property is first read; "" when absent.
 */
fun argsString(key: String) = ReadOnlyProperty<Fragment, String> { fragment, _ ->
    fragment.arguments?.getString(key) ?: ""
}
