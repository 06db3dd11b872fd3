/*
 * Gives a ViewPager one PreviewPageFragment of type T per id in list, built through newInstance.
 * instantiateItem and destroyItem keep a position-to-fragment map, so getFragment can reach pages
 * that are currently alive. changeList swaps the ids and tells the pager to refresh.
 */
package com.elradex.wallpapersbase

import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import java.util.WeakHashMap

class ImageSlideAdapter<T : PreviewPageFragment>(private val clazz: Class<T>, fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    private val mPageReferenceMap = WeakHashMap<Int, T>()
    private var list = emptyArray<String>()

    override fun getCount() = list.size
    override fun getItem(position: Int): T = PreviewPageFragment.newInstance(clazz, list[position])

    fun getId(position: Int): String {
        // Out-of-range positions, including any position on an empty list, give an empty string
        // instead of throwing.
        return if (position in list.indices) list[position] else ""
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as T
        mPageReferenceMap[position] = fragment
        return fragment
    }

    fun changeList(newList: Array<String>) {
        list = newList
        this.notifyDataSetChanged()
    }


    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
        mPageReferenceMap.remove(position)
    }

    fun getFragment(position: Int): T? {
        return mPageReferenceMap[position]
    }
}
