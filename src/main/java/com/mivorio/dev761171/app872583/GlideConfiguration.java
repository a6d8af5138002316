package com.mivorio.dev761171.app872583;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Prefers full 32-bit ARGB bitmaps over a lower-memory decode format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
