// Stand-in for image-chooser-library's VideoChooserListener (not served by any registry).
package com.kbeanie.imagechooser.api;

/**
 * Gets the result of VideoChooserManager.submit().
 */
public interface VideoChooserListener {
    void onVideoChosen(ChosenVideo video);

    void onError(String reason);
}
