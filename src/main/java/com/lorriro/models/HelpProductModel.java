/*
 * Pairs a name with an int image id; both are public and set together by the constructor.
 */
package com.lorriro.models;

public class HelpProductModel {

    public String name;
    public int imageId;

    public HelpProductModel(String name, int imageId) {
        this.name = name;
        this.imageId = imageId;
    }

}
