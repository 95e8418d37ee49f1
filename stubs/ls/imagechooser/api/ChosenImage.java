// Stand-in for the image chooser library's ChosenImage (library not served here): the thumbnail of
// the copied image, as a file path.
package ls.imagechooser.api;

public class ChosenImage {
    private final String mFileThumbnail;

    public ChosenImage(String fileThumbnail) {
        mFileThumbnail = fileThumbnail;
    }

    public String getFileThumbnail() {
        return mFileThumbnail;
    }
}
