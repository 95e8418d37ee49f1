package lct.vdispatch.appBase;

import com.bumptech.glide.module.AppGlideModule;

/**
 * The Glide Library Module for this application.
 *
 * <p>This class is used by the annotation processor to generate {@link GlideApp} and
 * {@link GlideOptions} the first time the application is compiled.
 */
@com.bumptech.glide.annotation.GlideModule
public final class MyAppGlideModule extends AppGlideModule {
  // Intentionally empty.
}
