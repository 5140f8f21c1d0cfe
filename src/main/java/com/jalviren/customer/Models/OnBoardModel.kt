/*
 * Holds an image URL, heading and description, which init copies from the constructor parameters
 * into mutable properties.
 */
package com.jalviren.customer.Models

class OnBoardModel( onBoardImagesUrl: String, heading: String, desc: String) {

    var onBoardImagesUrl: String;
    var heading: String;
    var desc: String;

    init {
        this.onBoardImagesUrl = onBoardImagesUrl;
        this.heading = heading;
        this.desc = desc;
    }
}
