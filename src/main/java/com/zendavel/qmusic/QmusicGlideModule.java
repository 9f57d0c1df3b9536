package com.zendavel.qmusic;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide's annotation processor generates GlideApp (the typed entry point
 * the app loads its images through) in this package from it. Glide's defaults are kept; the
 * manifest is not scanned for older modules.
 */
@GlideModule
public final class QmusicGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
