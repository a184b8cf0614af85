/*
 * Builds one ColorGridFragment2 page per product type, giving each a bundle with the shared color
 * family under "COLOR_GROUP" and its own product type under "COLOR_TYPE". Pages are counted from
 * the list and titled with the upper-cased type title. The fragment manager may be null here, and
 * it is passed straight to the state pager adapter.
 */
package com.priviren.bergerpaintsnepal.adapter

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.priviren.bergerpaintsnepal.category.ColorGridFragment2
import com.priviren.bergerpaintsnepal.model.ColorFamily
import com.priviren.bergerpaintsnepal.model.ProductType

class ColorTypePagerAdapter(fm: FragmentManager?, private val colorGroup: ColorFamily, private val colorTypeList: ArrayList<ProductType>):
        FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // A fresh fragment is made on every call, because state pager adapters may drop off-screen
        // pages and rebuild them through getItem.
        val fragment = ColorGridFragment2()
        val bundle = Bundle()
        bundle.putParcelable("COLOR_GROUP", colorGroup)
        bundle.putParcelable("COLOR_TYPE", colorTypeList[position])
        fragment.setArguments(bundle)
        return fragment
    }

    override fun getCount(): Int {
        return colorTypeList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return getTitle(position)
    }

    fun getTitle(position: Int): String? {
        // Returns null when the type has no title, which leaves that tab blank.
        return colorTypeList[position].title?.toUpperCase()
    }


}
