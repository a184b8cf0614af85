package com.priviren.bergerpaintsnepal.model

// count holds a drawable resource id.
class Header(val title: String, val subtitle: String, val count: Int)
