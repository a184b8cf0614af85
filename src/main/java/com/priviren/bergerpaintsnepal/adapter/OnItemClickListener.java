/*
 * Callback that adapters call with the position of a tapped row.
 */
package com.priviren.bergerpaintsnepal.adapter;

public interface OnItemClickListener {
    void onItemClick(int position);
}
