/*
 * Base fragment for a preview page. newInstance creates the subclass by reflection and stores the
 * id in its arguments, where the key delegate reads it.
 */
package com.elradex.wallpapersbase

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.elradex.wallpapersbase.core.extensions.argsString

abstract class PreviewPageFragment : Fragment() {

    protected val key: String by argsString(KEY)


    companion object {
        val KEY = "key"

        fun <T : PreviewPageFragment> newInstance(clazz: Class<T>, key: String): T {
            // Class.newInstance needs a public no-argument constructor on T.
            return clazz.newInstance().also {
                it.arguments = Bundle().apply { putString(KEY, key) }
            }
        }
    }
}
