// Stand-in for the image chooser library's ChosenImages (library not served here).
package ls.imagechooser.api;

import java.util.ArrayList;
import java.util.List;

public class ChosenImages {
    private final List<ChosenImage> mImages;

    public ChosenImages(List<ChosenImage> images) {
        mImages = new ArrayList<>(images);
    }

    public int size() {
        return mImages.size();
    }

    public ChosenImage getImage(int index) {
        return mImages.get(index);
    }
}
