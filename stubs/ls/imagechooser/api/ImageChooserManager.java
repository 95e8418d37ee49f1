// Stand-in for the image chooser library's ImageChooserManager (library not served here): starts
// the gallery or camera, then copies the result into the app's files with a smaller thumbnail.
package ls.imagechooser.api;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {
    /** Longest side of a thumbnail, in pixels. */
    private static final int THUMBNAIL_SIZE = 400;

    private final Activity mActivity;
    private final int mType;
    private Bundle mExtras;
    private ImageChooserListener mListener;
    /** Where the camera was asked to write its picture. */
    private String mCameraPath;

    /**
     * @param type ChooserType.REQUEST_PICK_PICTURE (gallery) or REQUEST_CAPTURE_PICTURE (camera).
     */
    public ImageChooserManager(Activity activity, int type, boolean shouldCreateThumbnails) {
        mActivity = activity;
        mType = type;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        mListener = listener;
    }

    /** Extras added to the chooser intent. */
    public void setExtras(Bundle extras) {
        mExtras = extras;
    }

    /** Restores the camera output path of an earlier choose(), e.g. after recreation. */
    public void reinitialize(String path) {
        mCameraPath = path;
    }

    /** Deletes every file this chooser wrote before. */
    public void clearOldFiles() {
        File[] files = getDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Starts the gallery (ACTION_GET_CONTENT, image/*) or the camera (ACTION_IMAGE_CAPTURE writing to
     * a new file in the app's files) for a result with the type as request code.
     */
    public void choose() throws IOException {
        Intent intent;
        if (mType == ChooserType.REQUEST_CAPTURE_PICTURE) {
            File file = new File(getDirectory(), "capture_" + System.currentTimeMillis() + ".jpg");
            mCameraPath = file.getPath();
            Uri output = Uri.fromFile(file);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // Set here, the clip data keeps Android from converting the file Uri through MediaStore.
            intent.setClipData(ClipData.newRawUri("", output));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (mType == ChooserType.REQUEST_PICK_PICTURE) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            throw new IllegalArgumentException("Unknown chooser type " + mType);
        }
        if (mExtras != null) {
            intent.putExtras(mExtras);
        }
        mActivity.startActivityForResult(intent, mType);
    }

    /**
     * Takes the result of choose(), by request code: the picked content (gallery) or the camera's
     * "data" bitmap is copied into the app's files, where the camera's own file already is, and a
     * thumbnail is written beside it. The listener gets onImageChosen, or onError with the reason,
     * on the calling thread.
     */
    public void submit(int requestCode, Intent data) {
        try {
            File original;
            if (requestCode == ChooserType.REQUEST_PICK_PICTURE) {
                Uri uri = data == null ? null : data.getData();
                if (uri == null) {
                    throw new IOException("No image was picked");
                }
                original = newFile("original", "");
                InputStream in = mActivity.getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new IOException("Cannot open " + uri);
                }
                copy(in, original);
            } else if (requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
                Bitmap bitmap = data == null ? null : (Bitmap) data.getParcelableExtra("data");
                if (!TextUtils.isEmpty(mCameraPath) && new File(mCameraPath).length() > 0) {
                    original = new File(mCameraPath);
                } else if (bitmap != null) {
                    original = newFile("original", ".jpg");
                    write(bitmap, original);
                } else {
                    throw new IOException("The camera returned no picture");
                }
            } else {
                throw new IllegalArgumentException("Unknown request code " + requestCode);
            }

            String thumbnail = writeThumbnail(original).getPath();
            if (mListener != null) {
                mListener.onImageChosen(new ChosenImage(thumbnail));
            }
        } catch (Exception e) {
            if (mListener != null) {
                mListener.onError(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
    }

    /** A PNG thumbnail for a PNG image, else a JPEG one. */
    private File writeThumbnail(File original) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(original.getPath(), options);
        if (bitmap == null) {
            throw new IOException("Not an image: " + original.getName());
        }
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        File thumbnail = newFile("thumbnail", "image/png".equals(options.outMimeType) ? ".png" : ".jpg");
        write(scaled, thumbnail);
        return thumbnail;
    }

    /** Compressed as PNG or JPEG after the file's extension. */
    private static void write(Bitmap bitmap, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            boolean png = file.getName().endsWith(".png");
            if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot write " + file.getName());
            }
        } finally {
            out.close();
        }
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private File newFile(String prefix, String extension) {
        return new File(getDirectory(), prefix + "_" + System.nanoTime() + extension);
    }

    /** The folder under the app's files that holds only this chooser's files. */
    private File getDirectory() {
        File dir = new File(mActivity.getFilesDir(), "imagechooser");
        dir.mkdirs();
        return dir;
    }
}
