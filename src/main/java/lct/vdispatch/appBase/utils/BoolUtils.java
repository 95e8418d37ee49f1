package lct.vdispatch.appBase.utils;

public class BoolUtils {

    /**
     * Null counts as false.
     */
    public static boolean isTrue(Boolean value) {
        return value != null && value;
    }
}
