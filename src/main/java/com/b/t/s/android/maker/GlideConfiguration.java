package com.b.t.s.android.maker;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

@SuppressWarnings("unused")
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 keeps an alpha channel and full colour depth.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
