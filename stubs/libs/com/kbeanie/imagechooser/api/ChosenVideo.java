// Stand-in for image-chooser-library's ChosenVideo (not served by any registry).
package com.kbeanie.imagechooser.api;

/**
 * A chosen or recorded video: its local file, a small thumbnail (may be null) and its extension.
 */
public class ChosenVideo {
    private final String videoFilePath;
    private final String thumbnailSmallPath;
    private final String extension;

    public ChosenVideo(String videoFilePath, String thumbnailSmallPath, String extension) {
        this.videoFilePath = videoFilePath;
        this.thumbnailSmallPath = thumbnailSmallPath;
        this.extension = extension;
    }

    public String getVideoFilePath() {
        return videoFilePath;
    }

    public String getThumbnailSmallPath() {
        return thumbnailSmallPath;
    }

    /**
     * Lower-case, without the dot, e.g. "mp4".
     */
    public String getExtension() {
        return extension;
    }
}
