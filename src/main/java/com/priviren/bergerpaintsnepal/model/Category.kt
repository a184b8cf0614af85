/*
 * Plain data row for a product category, with its parent, position and child count.
 */
package com.priviren.bergerpaintsnepal.model

class Category {
    var id: Int = 0
    var productId: Int = 0
    var parentId: Int = 0
    var order: Int = 0
    var childrenCount: Int = 0
    var title: String? = null
    var slug: String? = null
}
