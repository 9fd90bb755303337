// Stand-in for image-chooser-library's ImageChooserManager (not served by any registry): picks
// (request code 291) or takes (294) a picture and hands back a local copy with a thumbnail.
package com.kbeanie.imagechooser.api;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

/**
 * Starts choosing an image for a fragment and turns the activity result into a ChosenImage.
 */
public class ImageChooserManager extends ChooserManager {
    /**
     * Longest side a thumbnail may keep before it is halved.
     */
    private static final int THUMBNAIL_SIZE = 256;

    private ImageChooserListener listener;

    public ImageChooserManager(Fragment fragment, int type, String folderName, boolean shouldCreateThumbnails) {
        super(fragment, type, folderName, shouldCreateThumbnails);
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the picker or the camera. Returns the camera's output path, or null for a pick.
     */
    public String choose() {
        switch (type) {
            case CHOOSE_IMAGE:
                return startPick("image/*");
            case TAKE_PICTURE:
                return startCapture(MediaStore.ACTION_IMAGE_CAPTURE, "jpg");
            default:
                throw new IllegalArgumentException("Unknown image request code " + type);
        }
    }

    /**
     * Turns the result into a ChosenImage for the listener, or tells it the error.
     */
    public void submit(int requestCode, Intent data) {
        ChosenImage image;
        try {
            String path;
            if (requestCode == CHOOSE_IMAGE) {
                path = copyPicked(data, "jpg");
            } else if (requestCode == TAKE_PICTURE) {
                path = capturedPath();
            } else {
                throw new IllegalArgumentException("Unknown image request code " + requestCode);
            }
            String thumbnail = shouldCreateThumbnails ? writeThumbnail(decodeSmall(path), path) : null;
            image = new ChosenImage(path, thumbnail, extensionOf(path));
        } catch (Exception e) {
            listener.onError(String.valueOf(e.getMessage()));
            return;
        }
        listener.onImageChosen(image);
    }

    /**
     * Decodes the image halved as often as needed to fit THUMBNAIL_SIZE, or null.
     */
    private static Bitmap decodeSmall(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / sampleSize > THUMBNAIL_SIZE || options.outHeight / sampleSize > THUMBNAIL_SIZE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
