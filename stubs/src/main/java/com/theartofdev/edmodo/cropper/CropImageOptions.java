// Stand-in for the Android Image Cropper library (not served here): only the members this app calls.
package com.theartofdev.edmodo.cropper;

/** Options of the crop screen: its title, the crop button's title, and whether progress shows. */
public class CropImageOptions {

    public CharSequence activityTitle = "";

    public String cropMenuCropButtonTitle;

    public boolean showProgressBar = true;
}
