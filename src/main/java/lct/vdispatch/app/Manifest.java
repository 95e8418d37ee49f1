/*
 * Exposes the app's cloud-to-device message permission name as a compile-time constant.
 */
package lct.vdispatch.app;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.vdispatch.Acmecs.permission.C2D_MESSAGE";
    }
}
