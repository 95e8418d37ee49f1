/*
 * Supplies Glide's RequestManagerRetriever with request managers: each build call wraps the given
 * Glide, lifecycle, tree node and context in a new GlideRequests, so every manager made through it
 * can be cast to that type.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import lct.vdispatch.appBase.GlideRequests;

/**
 * Written by hand in place of Glide's generated factory: request managers are GlideRequests.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @NonNull
    @Override
    public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        return new GlideRequests(glide, lifecycle, treeNode, context);
    }
}
