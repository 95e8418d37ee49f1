/*
 * Bridges Glide's startup to the app's own module. Glide creates this class, which forwards option
 * setup, component registration and the manifest-parsing choice to the single MyAppGlideModule
 * made in the constructor. It excludes no other modules and supplies the factory that makes every
 * request manager a GlideRequests, which the cast in GlideApp.with relies on.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.Set;

import lct.vdispatch.appBase.MyAppGlideModule;

/**
 * Written by hand in place of what Glide's annotation processor makes from MyAppGlideModule:
 * Glide finds it by name and builds GlideRequests through its factory.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyAppGlideModule appGlideModule;

    GeneratedAppGlideModuleImpl() {
        appGlideModule = new MyAppGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        // A new factory on each call; it holds no state of its own.
        return new GeneratedRequestManagerFactory();
    }
}
