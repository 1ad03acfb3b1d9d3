/*
 * Configures Glide through its module hook so that image decoding prefers the 32-bit ARGB_8888
 * pixel format.
 */
package com.mivorio.dev516013.app727475;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no custom loaders or decoders are registered.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
