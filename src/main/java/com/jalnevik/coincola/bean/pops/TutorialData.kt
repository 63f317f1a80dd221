/*
 * Groups a tutorial item's id, image resource id, event name and position as mutable properties.
 */
package com.jalnevik.coincola.bean.pops

data class TutorialData (
    var id : String,
    var imageResId:Int,
    var eventName:String,
    var position:String,
)
