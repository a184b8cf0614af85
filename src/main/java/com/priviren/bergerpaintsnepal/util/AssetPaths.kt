package com.priviren.bergerpaintsnepal.util

/** Paths of the room pictures under assets/, without the `assets://` scheme. */
class AssetPaths {
    companion object {
        fun interiorImagePath(): String = "Interior/interior.png"
        fun bedroomImagePath(): String = "Interior/bedroom/bedroom.png"
        fun kitchenImagePath(): String = "Interior/kitchen/kitchen.png"
        fun livingRoomImagePath(): String = "Interior/livingroom/livingroom.png"

        fun bedroom1Main(): String = "Interior/bedroom/bedroom1/bedroom1_main.png"
        fun bedroom2Main(): String = "Interior/bedroom/bedroom2/bedroom2_main.png"
        fun bedroom3Main(): String = "Interior/bedroom/bedroom3/bedroom3_main.png"
        fun bedroom4Main(): String = "Interior/bedroom/bedroom4/bedroom4_main.png"
        fun bedroom5Main(): String = "Interior/bedroom/bedroom5/bedroom5_main.png"
        fun bedroom6Main(): String = "Interior/bedroom/bedroom6/bedroom6_main.png"

        fun kitchen1ImagePath(): String = "Interior/kitchen/kitchen1/kitchen1_main.png"
        fun kitchen2ImagePath(): String = "Interior/kitchen/kitchen2/kitchen2_main.png"
        fun kitchen3ImagePath(): String = "Interior/kitchen/kitchen3/kitchen3_main.png"
        fun kitchen4ImagePath(): String = "Interior/kitchen/kitchen4/kitchen4_main.png"
        fun kitchen5ImagePath(): String = "Interior/kitchen/kitchen5/kitchen5_main.png"
        fun kitchen6ImagePath(): String = "Interior/kitchen/kitchen6/kitchen6_main.png"

        fun livingRoom1ImagePath(): String = "Interior/livingroom/livingroom1/livingroom1_main.png"
        fun livingRoom2ImagePath(): String = "Interior/livingroom/livingroom2/livingroom2_main.png"
        fun livingRoom3ImagePath(): String = "Interior/livingroom/livingroom3/livingroom3_main.png"
        fun livingRoom4ImagePath(): String = "Interior/livingroom/livingroom4/livingroom4_main.png"
    }
}
