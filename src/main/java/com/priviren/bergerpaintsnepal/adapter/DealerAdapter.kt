/*
 * Shows a scrolling list of stores, one inflated row per store, with a title-cased name, an
 * address line and phone and mobile rows. Each bind rebuilds every text from the Store fields,
 * skipping parts that are empty or the literal text "null". A row whose phone or mobile text comes
 * out empty hides that row, and the row is shown again when it is reused. Row taps are passed as
 * adapter positions to an optional listener set from outside.
 */
package com.priviren.bergerpaintsnepal.adapter

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.priviren.bergerpaintsnepal.R
import com.priviren.bergerpaintsnepal.model.Store
import com.priviren.bergerpaintsnepal.util.hide
import com.priviren.bergerpaintsnepal.util.show

class DealerAdapter(private val context: Context, private val storeList: ArrayList<Store>)
    : RecyclerView.Adapter<DealerAdapter.DealerViewHolder>() {

    /**
     * Tapped rows report their adapter position here, and while this is null taps do nothing.
     */
    var listener: OnItemClickListener? = null

    override fun getItemCount(): Int {
        return storeList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DealerViewHolder {
        return DealerViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.row_dealer, parent, false))
    }

    override fun onBindViewHolder(holder: DealerViewHolder, position: Int) {
        val store = getStore(position)
        // Capitalize each word of the store name
        val csb = StringBuilder()
        // This flag puts the separator before every word except the first, and the same pattern is
        // reused below for the address, phone and mobile joins.
        var firstGo = true
        // The store name must not be null. Each space-separated word is lower-cased and then given
        // a capital first letter, so "NEW PAINT HOUSE" becomes "New Paint House", and a double
        // space gives an empty word, so the spacing is kept.
        for (str in store.name!!.split(" ")) {
            if (firstGo) {
                firstGo = !firstGo
            } else {
                csb.append(" ")
            }
            csb.append(str.toLowerCase().capitalize())
        }
        holder.name.text = csb.toString()

        // Address parts are collected in the order zone, district, tole. A part that is null,
        // empty or the text "null" is skipped, so no stray commas appear.
        val addressList = ArrayList<String>()
        store.zone?.let {
            if (it.isNotEmpty() && it != "null") {
                addressList.add(it)
            }
        }
        store.district?.let {
            if (it.isNotEmpty() && it != "null") {
                addressList.add(it)
            }
        }
        store.tole?.let {
            if (it.isNotEmpty() && it != "null") {
                addressList.add(it)
            }
        }
        val addressBuilder = StringBuilder()
        firstGo = true
        for (addresses in addressList) {
            if (firstGo) {
                firstGo = !firstGo
            } else {
                addressBuilder.append(", ")
            }
            addressBuilder.append(addresses)
        }
        // A ward number of 0 means no ward suffix is added. Otherwise zone "A", district "B", tole
        // "C" and ward 4 show "A, B, C - 4".
        holder.address.text = if (store.wardNo == 0) addressBuilder.toString() else String.format("%s - %d", addressBuilder.toString(), store.wardNo)

        val contactBuilder = StringBuilder()
        firstGo = true
        // "/" separates numbers and "null" parts are left out, so "5551234/null/5555678" shows
        // "5551234, 5555678"; a null contact adds nothing.
        for (contacts in store.contact.orEmpty().split("/").filter { it != "null" }) {
            if (firstGo) {
                firstGo = !firstGo
            } else {
                contactBuilder.append(", ")
            }
            if (contacts != "null") {
                contactBuilder.append(contacts)
            }
        }
        // The phone row is hidden only when the built text is empty, for example when contact is
        // null or just "null", and shown again otherwise, as rows are recycled.
        if (contactBuilder.toString() == "") {
            holder.phoneLayout.hide()
        } else {
            holder.phoneLayout.show()
            holder.phone.text = contactBuilder.toString()
        }

        val mobileBuilder = StringBuilder()
        firstGo = true
        // The mobile text is built the same way as the phone text, from "/"-separated numbers with
        // "null" parts dropped. The mobile row is then hidden or shown by the same empty check.
        for (mobiles in store.mobile.orEmpty().split("/").filter { it != "null" }) {
            if (firstGo) {
                firstGo = !firstGo
            } else {
                mobileBuilder.append(", ")
            }
            if (mobiles != "null") {
                mobileBuilder.append(mobiles)
            }
        }
        if (mobileBuilder.toString() == "") {
            holder.mobileLayout.hide()
        } else {
            holder.mobileLayout.show()
            holder.mobile.text = mobileBuilder.toString()
        }

        holder.itemView.setOnClickListener {
            // The position is captured when the row is bound, so the value reported is the one the
            // row had at that bind.
            listener?.onItemClick(position)
        }
    }

    fun getStore(position: Int): Store {
        return storeList[position]
    }

    /**
     * Looks up the row's views once when the row is inflated, so later binds only set text and
     * visibility.
     */
    class DealerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name: TextView = itemView.findViewById(R.id.tvName)

        val address: TextView = itemView.findViewById(R.id.tvAddress)

        val phone: TextView = itemView.findViewById(R.id.tvPhone)

        val phoneLayout: ConstraintLayout = itemView.findViewById(R.id.clPhone)

        val mobile: TextView = itemView.findViewById(R.id.tvMobile)

        val mobileLayout: ConstraintLayout = itemView.findViewById(R.id.clMobile)
    }
}
