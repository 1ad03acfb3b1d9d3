package com.mivorio.dev516013.app727475;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 decodes at four bytes per pixel, so a 100x100 image takes 40,000 bytes.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
