// Stand-in for image-chooser-library's ImageChooserListener (not served by any registry).
package com.kbeanie.imagechooser.api;

/**
 * Gets the result of ImageChooserManager.submit().
 */
public interface ImageChooserListener {
    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
