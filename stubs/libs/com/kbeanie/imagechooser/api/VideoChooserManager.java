// Stand-in for image-chooser-library's VideoChooserManager (not served by any registry): records
// (request code 292) or picks (295) a video and hands back a local copy with a thumbnail.
package com.kbeanie.imagechooser.api;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

/**
 * Starts choosing a video for a fragment and turns the activity result into a ChosenVideo.
 */
public class VideoChooserManager extends ChooserManager {
    private VideoChooserListener listener;

    public VideoChooserManager(Fragment fragment, int type) {
        this(fragment, type, "imagechooser");
    }

    public VideoChooserManager(Fragment fragment, int type, String folderName) {
        this(fragment, type, folderName, true);
    }

    public VideoChooserManager(Fragment fragment, int type, String folderName, boolean shouldCreateThumbnails) {
        super(fragment, type, folderName, shouldCreateThumbnails);
    }

    public void setVideoChooserListener(VideoChooserListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the recorder or the picker. Returns the recorder's output path, or null for a pick.
     */
    public String choose() {
        switch (type) {
            case CAPTURE_VIDEO:
                return startCapture(MediaStore.ACTION_VIDEO_CAPTURE, "mp4");
            case PICK_VIDEO:
                return startPick("video/*");
            default:
                throw new IllegalArgumentException("Unknown video request code " + type);
        }
    }

    /**
     * Turns the result into a ChosenVideo for the listener, or tells it the error.
     */
    public void submit(int requestCode, Intent data) {
        ChosenVideo video;
        try {
            String path;
            if (requestCode == PICK_VIDEO) {
                path = copyPicked(data, "mp4");
            } else if (requestCode == CAPTURE_VIDEO) {
                path = capturedPath();
            } else {
                throw new IllegalArgumentException("Unknown video request code " + requestCode);
            }
            String thumbnail = shouldCreateThumbnails ? writeThumbnail(frame(path), path) : null;
            video = new ChosenVideo(path, thumbnail, extensionOf(path));
        } catch (Exception e) {
            listener.onError(String.valueOf(e.getMessage()));
            return;
        }
        listener.onVideoChosen(video);
    }

    /**
     * A small frame of the video, or null when none can be had.
     */
    @SuppressWarnings("deprecation")
    private static Bitmap frame(String path) {
        try {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
