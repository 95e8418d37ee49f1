package lct.vdispatch.appBase;

import com.bumptech.glide.request.RequestOptions;

/**
 * Written by hand in place of Glide's generated options class; GlideRequests keeps its options in
 * this type.
 */
public final class GlideOptions extends RequestOptions {
}
