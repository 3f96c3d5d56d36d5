// Stand-in for kbeanie image-chooser-library's ChooserType: the request codes of picking and capturing a picture.
package com.kbeanie.imagechooser.api;

public class ChooserType {
    public static final int REQUEST_PICK_PICTURE = 291;
    public static final int REQUEST_CAPTURE_PICTURE = 294;
}
