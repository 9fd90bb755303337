// Stand-in for image-chooser-library's shared manager code (not served by any registry): starts
// the pick or capture activity and turns its result into a local file.
package com.kbeanie.imagechooser.api;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Base of ImageChooserManager and VideoChooserManager. Files go in folderName under the app's
 * external files folder, or its internal one when there is no external storage.
 */
abstract class ChooserManager {
    static final int CHOOSE_IMAGE = 291;
    static final int CAPTURE_VIDEO = 292;
    static final int TAKE_PICTURE = 294;
    static final int PICK_VIDEO = 295;

    final Fragment fragment;
    final int type;
    final String folderName;
    final boolean shouldCreateThumbnails;
    /**
     * Output file of a pending capture.
     */
    String filePathOriginal;

    ChooserManager(Fragment fragment, int type, String folderName, boolean shouldCreateThumbnails) {
        this.fragment = fragment;
        this.type = type;
        this.folderName = folderName;
        this.shouldCreateThumbnails = shouldCreateThumbnails;
    }

    /**
     * Sets the output path of a capture started before the manager was recreated.
     */
    public void reinitialize(String path) {
        filePathOriginal = path;
    }

    Context context() {
        return fragment.getActivity();
    }

    File folder() {
        File base = context().getExternalFilesDir(null);
        if (base == null) {
            base = context().getFilesDir();
        }
        File dir = new File(base, folderName);
        dir.mkdirs();
        return dir;
    }

    File newFile(String extension) {
        return new File(folder(), System.currentTimeMillis() + "." + extension);
    }

    /**
     * Starts a picker for the MIME type. A pick has no output path, so this returns null.
     */
    String startPick(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        fragment.startActivityForResult(intent, type);
        return null;
    }

    /**
     * Starts a capture into a new file with the extension and returns that file's path.
     */
    String startCapture(String action, String extension) {
        File file = newFile(extension);
        filePathOriginal = file.getAbsolutePath();
        Intent intent = new Intent(action);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        fragment.startActivityForResult(intent, type);
        return filePathOriginal;
    }

    /**
     * The captured file's path. Throws when the capture left no file or an empty one (starting
     * the capture may create the file empty).
     */
    String capturedPath() throws IOException {
        if (filePathOriginal == null || new File(filePathOriginal).length() == 0) {
            throw new IOException("No captured file at " + filePathOriginal);
        }
        return filePathOriginal;
    }

    /**
     * Copies the picked content into the folder and returns the copy's path. The extension comes
     * from the name, else from the MIME type, else it is defaultExtension.
     */
    String copyPicked(Intent data, String defaultExtension) throws IOException {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            throw new IOException("Nothing was picked");
        }
        ContentResolver resolver = context().getContentResolver();
        String extension = extensionOf(uri.getLastPathSegment());
        if (extension == null) {
            extension = extensionOfMimeType(resolver.getType(uri));
        }
        if (extension == null) {
            extension = defaultExtension;
        }
        File file = newFile(extension);
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file.getAbsolutePath();
    }

    /**
     * Lower-case extension without the dot, or null when the name has none.
     */
    static String extensionOf(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1 || name.indexOf('/', dot) >= 0) {
            return null;
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String extensionOfMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension == null && mimeType.indexOf('/') > 0) {
            extension = mimeType.substring(mimeType.indexOf('/') + 1).toLowerCase(Locale.US);
            if (extension.equals("jpeg")) {
                extension = "jpg";
            }
            if (!extension.matches("[a-z0-9]+")) {
                extension = null;
            }
        }
        return extension;
    }

    /**
     * Writes the bitmap as a JPEG beside the file (name_thumb.jpg) and returns its path, or null
     * when there is no bitmap.
     */
    static String writeThumbnail(Bitmap bitmap, String path) throws IOException {
        if (bitmap == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        String thumbnail = (dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + "_thumb.jpg";
        OutputStream out = new FileOutputStream(thumbnail);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
        return thumbnail;
    }
}
