// Stand-in for image-chooser-library's ChosenImage (not served by any registry).
package com.kbeanie.imagechooser.api;

/**
 * A chosen or captured image: its local file, a small thumbnail (may be null) and its extension.
 */
public class ChosenImage {
    private final String filePathOriginal;
    private final String fileThumbnailSmall;
    private final String extension;

    public ChosenImage(String filePathOriginal, String fileThumbnailSmall, String extension) {
        this.filePathOriginal = filePathOriginal;
        this.fileThumbnailSmall = fileThumbnailSmall;
        this.extension = extension;
    }

    public String getFilePathOriginal() {
        return filePathOriginal;
    }

    public String getFileThumbnailSmall() {
        return fileThumbnailSmall;
    }

    /**
     * Lower-case, without the dot, e.g. "jpg".
     */
    public String getExtension() {
        return extension;
    }
}
