package lct.vdispatch.appBase.utils;

public class ThrowUtils {

    /**
     * An Exception is returned as it is; any other Throwable is wrapped.
     */
    public static Exception toException(Throwable throwable) {
        if (throwable instanceof Exception) {
            return (Exception) throwable;
        }
        return new Exception(throwable);
    }
}
