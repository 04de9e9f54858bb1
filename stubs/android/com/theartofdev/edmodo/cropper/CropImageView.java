// Stand-in for the theartofdev Android-Image-Cropper library's CropImageView
// (com.theartofdev.edmodo.cropper.CropImageView). Not served by the package registries here, so this is a
// plain stand-in holding only what the app uses: the CropShape enum with its OVAL.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum CropShape {
        /**
         * The library's CropShape also has RECTANGLE.
         */
        OVAL
    }
}
