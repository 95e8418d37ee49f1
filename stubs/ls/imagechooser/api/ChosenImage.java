// Stand-in for the image chooser library's ChosenImage (library not served here): the copied image
// and its thumbnail, as file paths.
package ls.imagechooser.api;

public class ChosenImage {
    private final String mFilePathOriginal;
    private final String mFileThumbnail;

    public ChosenImage(String filePathOriginal, String fileThumbnail) {
        mFilePathOriginal = filePathOriginal;
        mFileThumbnail = fileThumbnail;
    }

    public String getFilePathOriginal() {
        return mFilePathOriginal;
    }

    /** Null when the manager was made without thumbnails. */
    public String getFileThumbnail() {
        return mFileThumbnail;
    }
}
